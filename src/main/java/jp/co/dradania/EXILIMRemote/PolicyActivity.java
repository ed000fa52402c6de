/*
 * Shows the usage policy as read-only text, with the title from the localized strings and the body
 * from the raw eul resource decoded as UTF-16.
 */
package jp.co.dradania.EXILIMRemote;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PolicyActivity extends Activity {

    private static final String TAG = "PolicyActivity";
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTitle(LocalizedString.getString("UsePolicy"));
        setContentView(R.layout.activity_policy);
        TextView policyText = (TextView)findViewById(R.id.policyText);
        // A null key listener blocks editing. If the resource read returns null, the layout's own
        // text stays.
        policyText.setKeyListener(null);
        String eul = Util.readRawTextResource(R.raw.eul, "UTF-16", PolicyActivity.this);
        if (eul != null) {
            policyText.setText(eul);
        }
    }
}

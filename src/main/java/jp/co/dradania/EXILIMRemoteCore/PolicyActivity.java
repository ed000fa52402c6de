/*
 * Shows the usage policy, read from a raw resource decoded as UTF-16, in a TextView whose key
 * listener is removed so it takes no typed input.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Policyの詳細画面
 *
 */
public class PolicyActivity extends Activity {
	private static final String TAG = "PolicyActivity";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(LocalizedString.getString("UsePolicy"));

		// レイアウト指定
        setContentView(R.layout.activity_policy);
		TextView tv = (TextView)findViewById(R.id.policyText);

		// edit無効
		tv.setKeyListener(null);
		// Policyのテキストファイル読み込み
		String strText = Util.readRawTextResource(R.raw.eul, "UTF-16", this);
		// If the read returns null, the layout's own text stays in place.
		if(strText != null) {
			tv.setText(strText);
		}
    }
}

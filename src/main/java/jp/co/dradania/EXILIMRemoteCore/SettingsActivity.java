/*
 * Shows the settings screen: sets a localized title, points the preference manager at the app's
 * shared-preferences file and mode, loads the preference layout from XML, then localizes the
 * scene-launch checkbox title.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * settings Activity class.
 */
public class SettingsActivity extends PreferenceActivity {
    private static final String TAG = "SettingsActivity";
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        
        Log.i(TAG, "onCreate:");

        // activity title
        setTitle(LocalizedString.getString("Setting"));
        
        // SharedPreferencesNmaeとModeを設定
        try {
            // Name and mode must be set before loading the layout so the preferences read and
            // write that file; any exception here is swallowed, leaving the screen open but
            // possibly empty.
            AppPreferences.setSharedPreferencesNameAndMode(getPreferenceManager());
            
            // リソースファイルから読み込み
            addPreferencesFromResource(R.xml.settings_only_sns_on_off);
            
        } catch (Exception e) {
            ;
        }

        // set values for UI objects
        CheckBoxPreference theCheckBoxPreference = (CheckBoxPreference) findPreference("launch scene application");
        // Null if the layout failed to load or lacks this key.
        if (theCheckBoxPreference != null) {
            theCheckBoxPreference.setTitle(LocalizedString.getString("Launch Scene Application"));
            theCheckBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference inPreference, final Object inValue) {
                    Boolean theValue = (Boolean) inValue;
                    // Returning true lets the checkbox store the new value.
                    return true;
                }
            });
        }
    }
}

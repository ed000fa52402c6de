package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** "Select WiFi..": the system Wi-Fi settings, or the alert when the device has none. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	private static MainActivity clickSelectWifi() {
		MainActivity theMain = CameraHost.startMainAnswered().get();
		Button theButton = (Button) theMain.findViewById(R.id.selectNetworkButton);
		assertEquals("Select WiFi..", theButton.getText().toString());
		theButton.performClick();
		return theMain;
	}

	@Test
	public void selectWifiOpensTheWifiSettings() {
		ComponentName theSettings = new ComponentName("com.android.settings", "com.android.settings.WifiSettings");
		ShadowPackageManager thePackages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		thePackages.addActivityIfNotPresent(theSettings);
		IntentFilter theFilter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
		theFilter.addCategory(Intent.CATEGORY_DEFAULT);
		thePackages.addIntentFilterForActivity(theSettings, theFilter);

		ShadowActivity.IntentForResult theStarted = shadowOf(clickSelectWifi()).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, theStarted.intent.getAction());
		assertEquals(3, theStarted.requestCode);
	}

	@Test
	public void withoutWifiSettingsTheAlertIsShown() {
		MainActivity theMain = clickSelectWifi();
		assertEquals(LocalizedString.getString("Can not show WiFi-setting panel from this application"),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(shadowOf(theMain).getNextStartedActivity());
	}
}

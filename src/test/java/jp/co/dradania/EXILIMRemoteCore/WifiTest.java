package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
		CameraHost.installApp(Settings.ACTION_WIFI_SETTINGS, null);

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

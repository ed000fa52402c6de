package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The app starts from its manifest: RemoteApp, then MainActivity with the terms and the no-network screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		// The app's run ends: its network checker stops, or its main screen would connect to a later test's camera.
		((RemoteApp) RuntimeEnvironment.getApplication()).getNetworkStateChecker().stop();
	}

	@Test
	public void mainScreenShowsNoNetwork() {
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		AppPreferences.setTermsOfUseAccepted(true, theApp);
		AppPreferences.setQuestionnairesAccepted(true, theApp);
		MainActivity theActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Camera Remote", theActivity.getTitle().toString());
		assertEquals(LocalizedString.getString("Can't connect to LAN"),
				((TextView) theActivity.findViewById(R.id.titleTextView)).getText().toString());
		assertEquals("Connect to camera's WiFi network.",
				((TextView) theActivity.findViewById(R.id.idleMessageTextView)).getText().toString());
	}

	@Test
	public void eachWifiConnectReplacesTheNetworkRequest() {
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		Intent theConnected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		theApp.sendBroadcast(theConnected);
		theApp.sendBroadcast(theConnected);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(theApp.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
	}

	@Test
	public void termsConfirmStoresAcceptance() {
		ActivityController<MainActivity> theController = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog theDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Util.readRawTextResource(R.raw.eul_agree, "UTF-16", theController.get()),
				shadowOf(theDialog).getMessage().toString());

		theDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppPreferences.getTermsOfUseAccepted(theController.get()));
		assertFalse(theController.get().isFinishing());
	}

	@Test
	public void termsRefusalClosesTheApp() {
		MainActivity theActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(AppPreferences.getTermsOfUseAccepted(theActivity));
		assertTrue(theActivity.isFinishing());
	}

	@Test
	public void localizedStringFormatsItsKey() {
		RuntimeEnvironment.getApplication();
		assertEquals("Version 1.0", LocalizedString.getString("Version %@", "1.0"));
		assertEquals("Bob using camera.", LocalizedString.getString("%@ using camera.", "Bob"));
	}
}

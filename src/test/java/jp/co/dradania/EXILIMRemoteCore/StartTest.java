package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

/** The app starts from its manifest: RemoteApp, then MainActivity with the terms and the no-network screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The app's run ends as its process would: its network checker stops, not to go on and find a later test's camera. */
	@After
	public void tearDown() {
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

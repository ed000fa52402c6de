package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's Scene button: the Scene app, or its install dialog. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

	/** Presses the Scene button; returns the dialog it showed, if any. */
	private static AlertDialog pressScene(MainActivity inMain) {
		ShadowDialog.reset();
		inMain.findViewById(R.id.sceneLaunchButton).performClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void sceneButtonStartsTheSceneApp() {
		CameraHost.installApp(Intent.ACTION_VIEW, "scn-jp");

		MainActivity theMain = CameraHost.startMainAnswered().get();
		assertNull(pressScene(theMain));
		Intent theIntent = shadowOf(theMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, theIntent.getAction());
		assertEquals("open", theIntent.getData().getHost());
		assertEquals("photos", theIntent.getData().getQueryParameter("view"));
	}

	@Test
	public void withoutSceneTheInstallSiteNeedsTheNetwork() {
		MainActivity theMain = CameraHost.startMainAnswered().get();
		AlertDialog theDialog = pressScene(theMain);
		assertEquals(LocalizedString.getString("Scene app needed"), shadowOf(theDialog).getTitle().toString());
		theDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the host's mobile network is up
		shadowOf(Looper.getMainLooper()).idle();
		Intent theIntent = shadowOf(theMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, theIntent.getAction());
		assertEquals("scene", theIntent.getData().getQueryParameter("apptype"));

		CameraHost.leaveWifi(); // no network at all
		pressScene(theMain).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocalizedString.getString("Network Error"),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertNull(shadowOf(theMain).getNextStartedActivity());
	}
}

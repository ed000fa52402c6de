package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's info button: the About screen, its version, and the terms and licence texts. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	private static String shownText() {
		// The latest dialog has to be an AlertDialog and still showing, so a dismissed or replaced
		// dialog fails here rather than returning stale text.
		AlertDialog theDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(theDialog.isShowing());
		return shadowOf(theDialog).getMessage().toString();
	}

	@Test
	public void infoShowsVersionAndTextsAndKeepsTheOpenDialogOnRotation() {
		MainActivity theMain = CameraHost.startMainAnswered().get();
		theMain.findViewById(R.id.infoButton).performClick();
		Intent theIntent = shadowOf(theMain).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), theIntent.getComponent().getClassName());

		ActivityController<InfoActivity> theInfo = Robolectric.buildActivity(InfoActivity.class, theIntent).setup();
		assertEquals("About Camera Remote", theInfo.get().getTitle().toString());
		assertEquals("Version 1.0", ((TextView) theInfo.get().findViewById(R.id.versionTextView)).getText().toString());

		theInfo.get().findViewById(R.id.policyButton).performClick();
		// The expected text is read from the same raw resource with the same charset, so the
		// comparison is character for character.
		String theTerms = Util.readRawTextResource(R.raw.eul, "UTF-16", theMain);
		assertEquals(theTerms, shownText());
		InfoActivity thePortrait = theInfo.get();
		// "+land" adds the landscape qualifier to the current ones. configurationChange then
		// recreates the activity, and assertNotSame proves a new instance was made.
		RuntimeEnvironment.setQualifiers("+land");
		theInfo.configurationChange();
		assertNotSame(thePortrait, theInfo.get());
		// Passing here means the new instance reopened the terms dialog with the same text.
		assertEquals(theTerms, shownText());

		theInfo.get().findViewById(R.id.licenseButton).performClick();
		assertEquals(Util.readRawTextResource(R.raw.license, "UTF-16", theMain), shownText());
	}
}

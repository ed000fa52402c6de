package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInSwingSensor;

/** Golf: the club button asks the swing sensor for its clubs and shows the one chosen. */
@RunWith(GolfTestRunner.class)
public class ClubSelectionTest {
	private CameraHost mHost;

	@After
	public void tearDown() {
		mHost.stopOnceDisconnected();
	}

	@Test
	public void chosenClubShowsOnTheButton() throws Exception {
		// The sensor records each request the app sends it, in order, in requests(). That is why
		// index 0 below is the first thing the app asked for.
		StandInSwingSensor theSensor = new StandInSwingSensor(1000);
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN"));
		LiveViewActivity theLiveView = mHost.startGolfLiveView(theSensor);
		TextView theButton = theLiveView.findViewById(R.id.club_button);
		assertEquals(LocalizedString.getString("Select Club"), theButton.getText().toString());

		theButton.performClick();
		// The dialog is built after the app hears back from the sensor, so the test polls for it
		// rather than reading it right after the click.
		CameraHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		AlertDialog theDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LocalizedString.getString("Select Club"), shadowOf(theDialog).getTitle().toString());
		assertEquals("club/list", theSensor.requests().get(0));

		// Picking item 17 should put that club's localized name on the button and close the
		// dialog. The 50 ms idle lets the main looper deliver the click's effects before either is
		// checked.
		shadowOf(theDialog).clickOnItem(17);
		CameraHost.idle(50);
		assertEquals(LocalizedString.getString("Club_7I"), theButton.getText().toString());
		assertTrue(!theDialog.isShowing());
	}
}

/*
 * Runs the app under GolfTestRunner, so it has the golf package and resources, and covers several
 * checks. The golf logo and info icon are checked, and FC-named cameras are accepted while other
 * series get the unsupported message. In the live view, cameras without the swing sensor hide its
 * buttons and recording a movie pauses the live view. A still liveview type hides Get recent and
 * shoots stills, and Get recent asks for the latest JPEG. Most tests create a CameraHost, whose
 * teardown waits for the app to disconnect. The first test starts the screen by hand, creates no
 * host, and cleans up itself, so the teardown skips a null host.
 */
package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInCamera;

/** The golf variant (the app installed as jp.co.dradania.exilimremoteforgolf) against the stand-in camera. */
@RunWith(GolfTestRunner.class)
public class GolfTest {
	private CameraHost mHost;

	@After
	public void tearDown() {
		if (mHost != null) {
			mHost.stopOnceDisconnected();
		}
	}

	/**
	 * True if any recorded command has that name, whatever its body or order. Commands removed by
	 * clearCommands no longer count.
	 */
	private static boolean cameraGot(CameraHost inHost, String inCommand) {
		return inHost.camera.commands().stream().anyMatch(c -> c.name().equals(inCommand));
	}

	@Test
	public void mainScreenHasTheGolfLogoAndInfoIconAndNoQuestionnaire() {
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		AppPreferences.setTermsOfUseAccepted(true, theApp);
		ActivityController<MainActivity> theController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity theMain = theController.get();
		// Lets pending main-looper work run before the logo's resource id is read.
		CameraHost.idle(50);
		assertEquals(R.drawable.app_golf_top_logo,
				shadowOf(((ImageView) theMain.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		theMain.findViewById(R.id.infoButton).performClick();
		Intent theInfo = shadowOf(theMain).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), theInfo.getComponent().getClassName());
		// A single tap must start exactly one activity: the queue is empty after the InfoActivity
		// intent.
		assertNull(shadowOf(theMain).getNextStartedActivity());
		InfoActivity theInfoActivity = Robolectric.buildActivity(InfoActivity.class, theInfo).setup().get();
		assertEquals(R.drawable.exilim_golf_icon,
				shadowOf(((ImageView) theInfoActivity.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		// The app closes: its camera search ends with it, not to find the next test's camera.
		theMain.finish();
		theController.pause();
		// With no CameraHost to call stop(), the test stops the network checker itself.
		theApp.getNetworkStateChecker().stop();
	}

	@Test
	public void connectsToAnFcCameraOnTheGolfPorts() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN"));
		mHost.startMain();
		mHost.awaitCameraActivity(LiveViewActivity.class);
		// No wait is given. Connect comes before the live view the app has already opened, so it
		// is expected to be recorded by now.
		StandInCamera.Command theConnect = mHost.camera.awaitCommand("connect", 0);
		// The body is matched as raw JSON text, so the field spelling and the missing spaces must
		// match exactly. On failure the assertion message shows the whole body.
		assertTrue(theConnect.body(), theConnect.body().contains("\"port\":8082") && theConnect.body().contains("\"app\":\"Golf\""));
		// startLive's body must name the UDP port the live stream is received on.
		assertTrue(mHost.camera.awaitCommand("startLive", 10000).body().contains("\"port\":54323"));
	}

	@Test
	public void aCameraWithoutTheSwingSensorHidesItsButtons() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN").recMode(9).fullmiere(0));
		mHost.startMain();
		LiveViewActivity theLiveView = mHost.awaitCameraActivity(LiveViewActivity.class).get();
		// The still/movie switch going away is taken as the sign that the settings were read. The
		// further 100 ms lets any late change to the other buttons land before they are checked.
		CameraHost.waitFor(() -> theLiveView.findViewById(R.id.stillMovieSwitch).getVisibility() == View.GONE, 10000);
		CameraHost.idle(100);
		// assertNotEquals rather than GONE: the buttons may be either INVISIBLE or GONE.
		assertNotEquals(View.VISIBLE, theLiveView.findViewById(R.id.fullmiereButton).getVisibility());
		assertNotEquals(View.VISIBLE, theLiveView.findViewById(R.id.club_button).getVisibility());
	}

	@Test
	public void otherSeriesAreRefused() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("EX-STANDIN"));
		MainActivity theMain = mHost.startMain();
		TextView theMessage = theMain.findViewById(R.id.connectMessageTextView);
		// The same refusal the standard app gives FC cameras, here for an EX-named one: the
		// unsupported message with the name in parentheses, and no connect.
		CameraHost.waitFor(() -> theMessage.getText().toString().equals(LocalizedString.getString("Can't support this camera.") + " (EX-STANDIN)"), 20000);
		assertFalse(cameraGot(mHost, "connect"));
	}

	@Test
	public void golfModePausesLiveViewWhileRecording() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN").recMode(9).liveviewType(1));
		LiveViewActivity theLiveView = mHost.startGolfLiveView(null);
		assertEquals(View.GONE, theLiveView.findViewById(R.id.stillMovieSwitch).getVisibility());
		TextView theMessage = theLiveView.findViewById(R.id.messageView);

		// The first shutter tap starts a movie. The message shows, the live view goes INVISIBLE,
		// and the camera receives both startRecMovie and endLive.
		theLiveView.findViewById(R.id.shutterButton).performClick();
		CameraHost.waitFor(() -> theMessage.getVisibility() == View.VISIBLE, 5000);
		assertEquals(LocalizedString.getString("Recording movie.."), theMessage.getText().toString());
		assertEquals(View.INVISIBLE, theLiveView.findViewById(R.id.liveView).getVisibility());
		assertTrue(cameraGot(mHost, "startRecMovie"));
		assertTrue(cameraGot(mHost, "endLive"));

		// Clearing matters: the stop half below must find only commands sent after it, not the
		// startLive from when the screen opened. The 500 ms idle spaces the second tap from the
		// first.
		mHost.camera.clearCommands();
		CameraHost.idle(500);
		theLiveView.findViewById(R.id.shutterButton).performClick();
		// The second tap ends the movie. The message hides, endRecMovie is sent, and the live view
		// is started again with a new startLive.
		CameraHost.waitFor(() -> theMessage.getVisibility() != View.VISIBLE, 5000);
		assertTrue(cameraGot(mHost, "endRecMovie"));
		assertNotNull(mHost.camera.awaitCommand("startLive", 5000));
	}

	@Test
	public void stillTypeHidesGetRecentAndShootsStills() throws Exception {
		// Liveview type 2 makes the screen a stills screen: Get recent is GONE, and the shutter
		// sends a still shot with no movie command.
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN").liveviewType(2));
		LiveViewActivity theLiveView = mHost.startGolfLiveView(null);
		assertEquals(View.GONE, theLiveView.findViewById(R.id.getRecentButton).getVisibility());
		theLiveView.findViewById(R.id.shutterButton).performClick();
		assertEquals("{\"action\":1}", mHost.camera.awaitCommand("shutter", 5000).body());
		assertFalse(cameraGot(mHost, "startRecMovie"));
	}

	@Test
	public void getRecentAsksForTheLatestJpg() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN"));
		LiveViewActivity theLiveView = mHost.startGolfLiveView(null);
		// A shot comes first so the camera has a recent image. Get recent is disabled until the
		// app learns of it.
		theLiveView.findViewById(R.id.shutterButton).performClick();
		CameraHost.waitFor(() -> theLiveView.findViewById(R.id.getRecentButton).isEnabled(), 10000);

		theLiveView.findViewById(R.id.getRecentButton).performClick();
		// The confirm text is built from two localized strings. The wait checks both that a dialog
		// exists and that it is this one, since an earlier alert could still be the latest.
		// String.valueOf keeps a null message from throwing.
		String theConfirm = LocalizedString.getString("fmtConfirmToSaveRecentImage", LocalizedString.getString("RecentImage"));
		CameraHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& theConfirm.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
		// The request's query string must ask for the file named latest.jpg.
		assertEquals("file=latest.jpg", mHost.camera.awaitCommand("getThumbnail", 0).query());
	}
}

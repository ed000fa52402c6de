package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInCamera;

/** Find the stand-in camera on the Wi-Fi and connect: each outcome of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	private CameraHost mHost;

	@After
	public void tearDown() {
		mHost.stopOnceDisconnected();
	}

	/**
	 * The id must name a TextView, or the cast fails.
	 */
	private String text(MainActivity inActivity, int inId) {
		return ((TextView) inActivity.findViewById(inId)).getText().toString();
	}

	@Test
	public void liveModeOpensLiveViewAndLeavingDisconnects() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("EX-STANDIN").mode("live"));
		MainActivity theMain = mHost.startMain();
		// The progress bar is polled as the sign that the camera was found. The name and title are
		// read only after that.
		CameraHost.waitFor(() -> theMain.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE, 20000);
		assertEquals("EX-STANDIN", text(theMain, R.id.deviceName));
		assertEquals(LocalizedString.getString("Login to camera..."), text(theMain, R.id.titleTextView));

		// awaitCameraActivity checks that the main screen started this class, pauses and stops the
		// main screen, and builds the live view from that same intent.
		ActivityController<LiveViewActivity> theLiveView = mHost.awaitCameraActivity(LiveViewActivity.class);
		assertNotNull(mHost.camera.awaitCommand("startLive", 10000));
		theLiveView.pause();
		assertNotNull(mHost.camera.awaitCommand("disconnect", 10000));
	}

	@Test
	public void pushModeOpensReceivePhoto() throws Exception {
		mHost = new CameraHost(CameraHost.options().mode("push").pushType("usersel"));
		mHost.startMain();
		ActivityController<ReceivePhotoActivity> theReceive = mHost.awaitCameraActivity(ReceivePhotoActivity.class);
		assertEquals("usersel", theReceive.getIntent().getStringExtra("type"));
	}

	@Test
	public void busyCameraShowsItsUser() throws Exception {
		mHost = new CameraHost(CameraHost.options().busy("Alice"));
		MainActivity theMain = mHost.startMain();
		CameraHost.waitFor(() -> text(theMain, R.id.titleTextView).equals(LocalizedString.getString("Camera is in use")), 20000);
		// The message is the localized "%@" pattern with the camera's reported user put in its
		// place.
		assertEquals(LocalizedString.getString("%@ using camera.", "Alice"), text(theMain, R.id.connectMessageTextView));
		// A busy camera must leave the main screen where it is, with no activity started.
		assertTrue(shadowOf(theMain).getNextStartedActivity() == null);
	}

	@Test
	public void unsupportedApiVersionGivesTheAlert() throws Exception {
		mHost = new CameraHost(CameraHost.options().apiVersion("1.2.0"));
		MainActivity theMain = mHost.startMain();
		CameraHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20000);
		assertEquals(LocalizedString.getString("Can't support this camera."),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(mHost.camera.commands().stream().noneMatch(c -> c.name().equals("connect")));
	}

	@Test
	public void fcCameraIsLeftToTheGolfApp() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN"));
		MainActivity theMain = mHost.startMain();
		// The expected text is the unsupported message followed by the camera's name in
		// parentheses. Under this runner a name starting FC- is refused without a connect.
		CameraHost.waitFor(() -> text(theMain, R.id.connectMessageTextView).equals(LocalizedString.getString("Can't support this camera.") + " (FC-STANDIN)"), 20000);
		assertTrue(mHost.camera.commands().stream().noneMatch(c -> c.name().equals("connect")));
	}
}

package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInSwingSensor;

/** Golf: after a measured swing, "get recent" saves the movie and opens it in the swing viewer. */
@RunWith(GolfTestRunner.class)
public class SwingShowTest {
	private CameraHost mHost;
	private StandInSwingSensor mSensor = new StandInSwingSensor(1000);
	private LiveViewActivity mLiveView;

	@Before
	public void setUp() throws Exception {
		// The device's storage is mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN").recMode(9).liveviewType(1));
		mLiveView = mHost.startGolfLiveView(mSensor);
		// A swing measured and recorded.
		mLiveView.findViewById(R.id.fullmiereButton).performClick();
		CameraHost.waitFor(mSensor::isLinked, 5000);
		mSensor.pressButton();
		CameraHost.waitFor(() -> mHost.camera.commands().stream().anyMatch(c -> c.name().equals("endRecMovie")), 5000);
		CameraHost.waitFor(() -> mLiveView.findViewById(R.id.getRecentButton).isEnabled(), 5000);
	}

	@After
	public void tearDown() {
		mHost.stopOnceDisconnected();
	}

	/** Get recent, then "Save" in the confirm dialog. */
	private void getRecentAndSave() {
		mLiveView.findViewById(R.id.getRecentButton).performClick();
		String theConfirm = LocalizedString.getString("fmtConfirmToSaveRecentImage", LocalizedString.getString("RecentImage"));
		CameraHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& theConfirm.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void savedMovieOpensInTheSwingViewer() throws Exception {
		// The swing viewer is installed.
		CameraHost.installApp(Intent.ACTION_VIEW, "exilimfullmiere");

		getRecentAndSave();
		Intent[] theIntent = new Intent[1];
		CameraHost.waitFor(() -> (theIntent[0] = shadowOf(mLiveView).getNextStartedActivity()) != null, 10000);
		assertNotNull(mHost.camera.awaitCommand("getMovieInfo", 0));
		assertEquals("file=latest.mov", mHost.camera.awaitCommand("getImage", 0).query());
		assertEquals(Intent.ACTION_VIEW, theIntent[0].getAction());
		assertEquals(List.of("swing", "swing"), theIntent[0].getData().getPathSegments().subList(0, 2));
		JSONObject theSwing = new JSONObject(theIntent[0].getData().getEncodedQuery());
		assertEquals(30, theSwing.getInt("frame_rate"));
		File theMovie = new File(theSwing.getString("video_path"));
		assertTrue(theMovie.getParentFile().getName().endsWith(" for GOLF"));
		assertTrue(new String(Files.readAllBytes(theMovie.toPath()), "ISO-8859-1").contains("stand-in movie"));
	}

	@Test
	public void withoutTheViewerAsksToInstallIt() {
		getRecentAndSave();
		CameraHost.waitFor(() -> LocalizedString.getString("Fullmiere app needed")
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		CameraHost.idle(10);
		assertEquals("http", shadowOf(mLiveView).getNextStartedActivity().getData().getScheme());
	}
}

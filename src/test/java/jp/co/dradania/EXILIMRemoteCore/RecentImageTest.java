/*
 * Tests Get recent on LiveViewActivity against a camera host in live mode. openWithAShot mounts
 * storage, installs the host media store, connects, waits for camSetting and takes one shot, so
 * Get recent is enabled. getRecent fetches the latest thumbnail and waits for the save question.
 * The tests then save, geotag with a simulated fix, save untagged or abort when no fix comes, or
 * cancel with back mid-download, checking the files under external storage, the media rows, the
 * EXIF GPS data and the buttons. One test drives LocationUpdater directly without a camera.
 */
package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.widget.ProgressBar;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import standin.StandInCamera;

/** Get recent image on the live view screen: preview, save into the save folder, geotag, cancel. */
@RunWith(RobolectricTestRunner.class)
public class RecentImageTest {
	private CameraHost mHost;
	private LiveViewActivity mActivity;
	private HostMediaStore mMediaStore;

	@After
	public void tearDown() {
		// mHost stays null when openWithAShot never ran, as in the LocationUpdater test, or failed
		// before assigning it.
		if (mHost != null) {
			mHost.stop();
		}
	}

	/** Connected in mode live with one still shot taken, the Get recent button enabled. */
	private void openWithAShot(StandInCamera.Options inOptions) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mMediaStore = HostMediaStore.install();
		mHost = new CameraHost(inOptions.mode("live"));
		mHost.startMain();
		mActivity = mHost.awaitCameraActivity(LiveViewActivity.class).get();
		// The shutter is pressed only after the camera has received camSetting.
		assertNotNull(mHost.camera.awaitCommand("camSetting", 10000));
		view(R.id.shutterButton).performClick();
		// The shot counts as done once Get recent becomes enabled.
		CameraHost.waitFor(() -> view(R.id.getRecentButton).isEnabled(), 5000);
	}

	private View view(int inId) {
		return mActivity.findViewById(inId);
	}

	private AlertDialog awaitAlert(String inMessage) {
		// Matches the latest alert by its message, not its title, for up to 5 s.
		CameraHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(inMessage), 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The files saved in external storage; the app saves into a folder of its own there. */
	private List<File> savedFiles() throws Exception {
		// try-with-resources closes the walk stream, which holds directory handles open until
		// closed.
		try (Stream<Path> theFiles = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			return theFiles.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toList());
		}
	}

	private File savedImage() throws Exception {
		List<File> theFiles = savedFiles();
		assertEquals(1, theFiles.size());
		File theFile = theFiles.get(0);
		// Exactly one file, named latest.jpg, sitting one folder below the external storage root.
		assertEquals("latest.jpg", theFile.getName());
		assertEquals(Environment.getExternalStorageDirectory(), theFile.getParentFile().getParentFile());
		return theFile;
	}

	/** Get recent: the thumbnail preview, then the save question. */
	private AlertDialog getRecent() {
		view(R.id.getRecentButton).performClick();
		return awaitAlert(LocalizedString.getString("fmtConfirmToSaveRecentImage", LocalizedString.getString("RecentImage")));
	}

	private void dismiss(AlertDialog inAlert) {
		// The neutral button dismisses; the wait then checks that Get recent is enabled again and
		// the thumbnail is hidden.
		inAlert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		CameraHost.waitFor(() -> view(R.id.getRecentButton).isEnabled() && view(R.id.thumbnailView).getVisibility() != View.VISIBLE, 3000);
	}

	private static Location fix() {
		Location theFix = new Location(LocationManager.GPS_PROVIDER);
		theFix.setLatitude(35.6812);
		theFix.setLongitude(-139.7671);
		theFix.setTime(System.currentTimeMillis());
		return theFix;
	}

	private TiffImageMetadata.GPSInfo gps(File inFile) throws Exception {
		JpegImageMetadata theMetadata = (JpegImageMetadata) Sanselan.getMetadata(inFile);
		// Returns null when the file has no metadata or no EXIF, so an untagged file reads as null
		// rather than failing.
		return theMetadata == null || theMetadata.getExif() == null ? null : theMetadata.getExif().getGPS();
	}

	@Test
	public void saveDownloadsTheLatestImageIntoTheSaveFolder() throws Exception {
		openWithAShot(CameraHost.options());
		AlertDialog theConfirm = getRecent();
		// The thumbnail request carries the query file=latest.
		assertTrue(mHost.camera.commands().stream().anyMatch(c -> c.name().equals("getThumbnail") && c.query().equals("file=latest")));
		GetRecentThumbnailView theThumb = (GetRecentThumbnailView) view(R.id.thumbnailView);
		assertEquals(View.VISIBLE, theThumb.getVisibility());
		assertEquals(160, ((BitmapDrawable) theThumb.getDrawable()).getBitmap().getWidth());
		// The shutter stays disabled while the preview and save question are up.
		assertFalse(view(R.id.shutterButton).isEnabled());

		theConfirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog theDone = awaitAlert(LocalizedString.getString("Last image saved"));
		File theFile = savedImage();
		ContentValues theRow = mMediaStore.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
		assertEquals(theFile.getAbsolutePath(), theRow.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("image/jpeg", theRow.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertNotNull(BitmapFactory.decodeFile(theFile.getPath()));
		assertNull(gps(theFile));
		ProgressBar theProgress = (ProgressBar) view(R.id.progressBar);
		// Max and progress both end at the file's byte length, so the bar counts bytes and is
		// full.
		assertEquals(theFile.length(), theProgress.getMax());
		assertEquals(theFile.length(), theProgress.getProgress());
		dismiss(theDone);
	}

	@Test
	public void aFixArrivingWhileWaitingGeotagsTheSavedImage() throws Exception {
		openWithAShot(CameraHost.options());
		// With geotagging on, the save first waits for a location, shown by the Determining
		// location alert.
		AppPreferences.setGeoTagState(true, mActivity);
		getRecent().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitAlert(LocalizedString.getString("Determining location"));

		// A fix arriving while that alert is up lets the save go on and tags the file with these
		// coordinates.
		shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix());
		awaitAlert(LocalizedString.getString("Last image saved"));
		File theFile = savedImage();
		TiffImageMetadata.GPSInfo theGps = gps(theFile);
		assertEquals(35.6812, theGps.getLatitudeAsDegreesNorth(), 1e-4);
		assertEquals(-139.7671, theGps.getLongitudeAsDegreesEast(), 1e-4);
		ContentValues theRow = mMediaStore.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
		// The media row gets the latitude as well as the EXIF.
		assertEquals(35.6812, theRow.getAsDouble(MediaStore.Images.Media.LATITUDE), 1e-9);
		// The GPS label becomes visible once a fix has been used.
		CameraHost.waitFor(() -> view(R.id.gpsLabel).getVisibility() == View.VISIBLE, 3000);
	}

	@Test
	public void aNetworkFixCountsOnceGpsIsOffInALaterRun() {
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		LocationUpdater theUpdater = theApp.getLocationUpdater();
		ShadowLocationManager theLocations = shadowOf((LocationManager) theApp.getSystemService(Context.LOCATION_SERVICE));
		theLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		theUpdater.start();
		theLocations.simulateLocation(fix());
		// Gives the simulated GPS fix time to reach the updater before this first run stops.
		CameraHost.idle(10);
		theUpdater.stop();
		// In the second run GPS is off, so only the network fix below can arrive.
		theLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		theUpdater.start();
		Location theNetworkFix = fix();
		theNetworkFix.setProvider(LocationManager.NETWORK_PROVIDER);
		theLocations.simulateLocation(theNetworkFix);
		CameraHost.idle(10);
		// The network fix alone is enough to make the location valid.
		assertTrue(theUpdater.isLocationValid());
	}

	@Test
	public void withoutAFixTheUserSavesWithoutGeotagOrAborts() throws Exception {
		openWithAShot(CameraHost.options());
		AppPreferences.setGeoTagState(true, mActivity);
		getRecent().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Positive on Determining location saves without waiting for a fix, so the file has no GPS
		// data.
		awaitAlert(LocalizedString.getString("Determining location")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		dismiss(awaitAlert(LocalizedString.getString("Last image saved")));
		assertNull(gps(savedImage()));

		// Clears the camera's command log so the check below sees only the second attempt's
		// commands.
		mHost.camera.clearCommands();
		getRecent().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Negative aborts: no getImage is sent, and Get recent and the shutter are enabled again.
		awaitAlert(LocalizedString.getString("Determining location")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		CameraHost.waitFor(() -> view(R.id.getRecentButton).isEnabled() && view(R.id.shutterButton).isEnabled(), 3000);
		assertTrue(mHost.camera.commands().stream().noneMatch(c -> c.name().equals("getImage")));
		// savedImage still finds exactly the first file, so the abort wrote nothing.
		savedImage();
	}

	@Test
	public void backCancelsTheDownload() throws Exception {
		// A 3000 ms pause inside the image keeps the download in progress long enough to press
		// back.
		openWithAShot(CameraHost.options().imagePauseMillis(3000));
		getRecent().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ProgressBar theProgress = (ProgressBar) view(R.id.progressBar);
		CameraHost.waitFor(() -> theProgress.getVisibility() == View.VISIBLE && theProgress.getProgress() > 0, 5000);
		// Progress above zero and below the max shows the download really is part-way through.
		assertTrue(theProgress.getProgress() < theProgress.getMax());

		mActivity.onBackPressed();
		// Back during the download cancels the save, with no file and no media row left, while the
		// screen stays open.
		dismiss(awaitAlert(LocalizedString.getString("Cancel to save last image")));
		assertTrue(savedFiles().isEmpty());
		assertTrue(mMediaStore.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
		assertFalse(mActivity.isFinishing());
	}
}

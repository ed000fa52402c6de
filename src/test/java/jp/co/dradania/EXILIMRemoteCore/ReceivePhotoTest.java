/*
 * Runs the app against a camera host in push mode and checks the receive screen end to end. open
 * builds the host, installs the host media store, mounts external storage, starts the main screen
 * and waits for ReceivePhotoActivity. Helpers read the grid adapter and its cells, the status
 * text, the newest alert with a given title, and the commands the camera recorded. Each test
 * pushes with one push type (usersel, diff, silent or background) and checks the screen, saved
 * files, media rows, the intent chosen from the panel, and the progressPush, endPush, waitPush and
 * disconnect commands.
 */
package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.dradania.EXILIMRemoteCore.ImageDownloader.Image;
import standin.StandInCamera;

/** Receive the files the stand-in camera pushes: the screen, the files saved, and what the camera hears. */
@RunWith(RobolectricTestRunner.class)
public class ReceivePhotoTest {
	/**
	 * Set by open and stopped in tearDown; every test here calls open first, so tearDown never
	 * sees it unset.
	 */
	private CameraHost mHost;
	/**
	 * Collects the rows the app inserts into the media store, read back per content URI with rows.
	 */
	private HostMediaStore mMedia;
	/**
	 * Kept so a test can drive the activity lifecycle, as quitWifiClosesTheScreen does with pause.
	 */
	private ActivityController<ReceivePhotoActivity> mController;
	private ReceivePhotoActivity mScreen;

	@After
	public void tearDown() {
		mHost.stop();
	}

	/** The device's storage and media store, the app started and connected in push mode, and the receive screen it opened. */
	private void open(StandInCamera.Options inOptions) throws Exception {
		// The mode is forced to push whatever the options say, so the app opens the receive screen
		// awaited below.
		mHost = new CameraHost(inOptions.mode("push"));
		mMedia = HostMediaStore.install();
		// Storage is marked mounted before startMain, so it is already available when the app
		// starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mHost.startMain();
		mController = mHost.awaitCameraActivity(ReceivePhotoActivity.class);
		mScreen = mController.get();
	}

	@SuppressWarnings("unchecked")
	private ArrayAdapter<Image> cells() {
		// The adapter holds one Image per pushed file in push order; the cast is unchecked because
		// the adapter's item type is generic.
		return (ArrayAdapter<Image>) ((GridView) mScreen.findViewById(R.id.imageGridView)).getAdapter();
	}

	private View cell(int inPosition) {
		// A null convertView makes the adapter build a new cell from the item's current state.
		return cells().getView(inPosition, null, mScreen.findViewById(R.id.imageGridView));
	}

	private static String text(View inView, int inId) {
		return ((TextView) inView.findViewById(inId)).getText().toString();
	}

	private String status() {
		// The status view is looked up from the window's decor view, so it is found anywhere in
		// the window's hierarchy.
		return text(mScreen.getWindow().getDecorView(), R.id.connectionStatusTextView);
	}

	private static AlertDialog awaitAlert(String inTitle) {
		// Polls for up to 20 s until the newest dialog is a showing AlertDialog with exactly this
		// title; an older alert with the same title does not count once another has replaced it.
		CameraHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& inTitle.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 20000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Pushes and waits for the "Transfer complete" panel of a user-select push. */
	private AlertDialog pushAndAwaitPanel() {
		mHost.camera.push();
		return awaitAlert(LocalizedString.getString("Transfer complete"));
	}

	private static Path jpeg(Path inDir, String inName) throws Exception {
		Path thePath = inDir.resolve(inName);
		// ImageIO writes a real 64x48 RGB JPEG, so the bytes pushed and saved form a decodable
		// picture.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", thePath.toFile());
		return thePath;
	}

	/** Bodies of the commands of that name the camera received, in order. */
	private List<String> received(String inName) {
		// Keeps the bodies of commands with this name, in the order the camera recorded them.
		return mHost.camera.commands().stream().filter(c -> c.name().equals(inName)).map(StandInCamera.Command::body)
				.collect(Collectors.toList());
	}

	private int indexOf(String inName) {
		List<String> theNames = mHost.camera.commands().stream().map(StandInCamera.Command::name).collect(Collectors.toList());
		// Index of the first command with this name, or -1 if there is none; used only to compare
		// the order of two commands.
		return theNames.indexOf(inName);
	}

	private Intent chosen() {
		Intent theChooser = shadowOf(mScreen).getNextStartedActivity();
		// Sharing must go through a chooser titled Send to SNS; the share intent itself rides in
		// the chooser's EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, theChooser.getAction());
		assertEquals(LocalizedString.getString("Send to SNS"), theChooser.getStringExtra(Intent.EXTRA_TITLE));
		return theChooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void userSelectPushSavesTheFilesAndShowsThePanel() throws Exception {
		Path theDir = Files.createTempDirectory("push");
		Path theJpeg = jpeg(theDir, "PUSH0001.JPG");
		Path theMovie = Files.write(theDir.resolve("MOVIE001.MOV"), new byte[3000]);
		// imagePauseMillis(1000) makes the camera stall inside a file long enough to see a
		// half-full bar; the two pushFile calls fix the push to this JPEG, then a 3000-byte movie.
		open(CameraHost.options().pushType("usersel").imagePauseMillis(1000).pushFile(theJpeg).pushFile(theMovie));
		mHost.camera.push();

		// The first file half received, the second waiting.
		CameraHost.waitFor(() -> cells().getCount() == 2 && cells().getItem(0).getProgress() > 0, 20000);
		View theFirst = cell(0), theSecond = cell(1);
		assertEquals("PUSH0001", text(theFirst, R.id.titleView));
		ProgressBar theBar = theFirst.findViewById(R.id.progressBar);
		assertEquals(View.VISIBLE, theBar.getVisibility());
		// The bar's maximum is the file's byte size, so progress counts bytes.
		assertEquals(Files.size(theJpeg), theBar.getMax());
		assertTrue(theBar.getProgress() > 0 && theBar.getProgress() < theBar.getMax());
		// The file not yet started shows the Waiting... title under a visible veil, with a
		// thumbnail already drawn.
		assertEquals(LocalizedString.getString("Waiting..."), text(theSecond, R.id.titleView));
		assertEquals(View.VISIBLE, theSecond.findViewById(R.id.veilView).getVisibility());
		assertNotNull(((ImageView) theSecond.findViewById(R.id.bitmapView)).getDrawable());
		// The status reads as file 1 of 2 while the first file is copied.
		assertEquals(LocalizedString.getString("fmtImagePushCopying", 1, 2), status());

		AlertDialog thePanel = awaitAlert(LocalizedString.getString("Transfer complete"));
		// Three choices for this push: Preview photo in Scene, Send to SNS and Quit WiFi, in that
		// order, as the later tests click them.
		assertEquals(3, thePanel.getListView().getCount());
		assertEquals(LocalizedString.getString("fmtImagePushComplete", 2), status());
		assertEquals(View.VISIBLE, cell(1).findViewById(R.id.videoIcon).getVisibility());

		// The picture with its media row, the movie as a plain file.
		Image thePicture = cells().getItem(0), theMovieImage = cells().getItem(1);
		assertArrayEquals(Files.readAllBytes(theJpeg), Files.readAllBytes(new File(thePicture.mLocalPath).toPath()));
		assertArrayEquals(Files.readAllBytes(theMovie), Files.readAllBytes(new File(theMovieImage.mLocalPath).toPath()));
		// Only the JPEG gets a media row under Images, with its saved path and MIME type; the
		// movie is saved as a file with no Video row.
		List<ContentValues> theRows = mMedia.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		assertEquals(1, theRows.size());
		assertEquals(thePicture.mLocalPath, theRows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("image/jpeg", theRows.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertTrue(mMedia.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());

		// What the camera was told: the list, each thumbnail, each file's progress, the end, then waiting.
		List<String> theProgress = received("progressPush");
		// progressPush bodies arrive in order: type 0 for the file list, then one type 1 per file
		// in push order, then type 2 entries with each file's full size, the movie's coming last.
		assertTrue(theProgress.get(0).startsWith("{\"type\":0,\"name\":\"filelist\","));
		assertTrue(theProgress.get(1).startsWith("{\"type\":1,\"name\":\"PUSH0001.JPG\","));
		assertTrue(theProgress.get(2).startsWith("{\"type\":1,\"name\":\"MOVIE001.MOV\","));
		assertTrue(theProgress.contains("{\"type\":2,\"name\":\"PUSH0001.JPG\",\"size\":" + Files.size(theJpeg) + "}"));
		assertEquals("{\"type\":2,\"name\":\"MOVIE001.MOV\",\"size\":3000}", theProgress.get(theProgress.size() - 1));
		assertEquals(List.of("{\"cause\":0}"), received("endPush"));
		// waitPush comes after endPush, and the screen stays open, ready for another push.
		assertTrue(indexOf("waitPush") > indexOf("endPush"));
		assertFalse(mScreen.isFinishing());
	}

	@Test
	public void diffPushClosesTheScreenAfterTheTransfer() throws Exception {
		// A diff push shows the processing message before anything arrives, then closes the screen
		// by itself and disconnects.
		open(CameraHost.options().pushType("diff"));
		assertEquals(LocalizedString.getString("Please wait a moment, processing image in camera."),
				text(mScreen.getWindow().getDecorView(), R.id.messageView));
		mHost.camera.push();

		CameraHost.waitFor(mScreen::isFinishing, 20000);
		// With no pushFile given, the push yields two images, both with media rows.
		assertEquals(2, mMedia.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
		assertEquals(List.of("{\"cause\":0}"), received("endPush"));
		assertNotNull(mHost.camera.awaitCommand("disconnect", 5000));
	}

	@Test
	public void silentPushShowsTransferCompleteForTwoSecondsThenCloses() throws Exception {
		open(CameraHost.options().pushType("silent"));
		mHost.camera.push();

		AlertDialog theAlert = awaitAlert(LocalizedString.getString("Receive Photo"));
		assertEquals(LocalizedString.getString("Transfer complete"), shadowOf(theAlert).getMessage().toString());
		assertEquals(2, mMedia.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
		assertFalse(mScreen.isFinishing());
		// Advances just past the two seconds the alert stays up; only then is it gone and the
		// screen finishing.
		CameraHost.idle(2100);
		assertFalse(theAlert.isShowing());
		assertTrue(mScreen.isFinishing());
	}

	@Test
	public void sendToSnsSharesTheSavedFiles() throws Exception {
		open(CameraHost.options().pushType("usersel"));
		shadowOf(pushAndAwaitPanel()).clickOnItem(1);     // Preview photo in Scene, Send to SNS, Quit WiFi

		// Both saved files go in one ACTION_SEND_MULTIPLE in grid order, and the second file is
		// still on disk after sharing.
		Intent theShare = chosen();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, theShare.getAction());
		assertEquals("image/jpeg", theShare.getType());
		List<Uri> theUris = theShare.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(List.of(cells().getItem(0).mUri, cells().getItem(1).mUri), theUris);
		assertTrue(new File(cells().getItem(1).mLocalPath).isFile());
		// Choosing a panel action also ends with a disconnect sent to the camera.
		assertNotNull(mHost.camera.awaitCommand("disconnect", 5000));
	}

	@Test
	public void sendToSnsSendsASingleFile() throws Exception {
		// With KEY_IS_LAUNCH_SCENE_APP stored as false and a single file pushed, the panel shows
		// only two choices.
		RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).edit()
				.putBoolean(AppPreferences.KEY_IS_LAUNCH_SCENE_APP, false).commit();
		Path theJpeg = jpeg(Files.createTempDirectory("push"), "ONLY0001.JPG");
		open(CameraHost.options().pushType("usersel").pushFile(theJpeg));
		AlertDialog thePanel = pushAndAwaitPanel();
		assertEquals(2, thePanel.getListView().getCount());
		shadowOf(thePanel).clickOnItem(0);                  // Send to SNS, Quit WiFi

		Intent theShare = chosen();
		assertEquals(Intent.ACTION_SEND, theShare.getAction());
		assertEquals("image/jpeg", theShare.getType());
		// A single file goes as ACTION_SEND, with its name without extension as the subject and
		// the saved copy as the stream.
		assertEquals("ONLY0001", theShare.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri theFile = theShare.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(Files.readAllBytes(theJpeg), Files.readAllBytes(new File(theFile.getPath()).toPath()));
	}

	@Test
	public void previewInSceneOpensTheSceneApp() throws Exception {
		// Registers an app for ACTION_VIEW on the scn-jp scheme so that the Preview choice has a
		// target to start.
		CameraHost.installApp(Intent.ACTION_VIEW, "scn-jp");
		open(CameraHost.options().pushType("usersel"));
		shadowOf(pushAndAwaitPanel()).clickOnItem(0);

		Intent theView = shadowOf(mScreen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, theView.getAction());
		assertEquals("scn-jp", theView.getData().getScheme());
		assertNotNull(mHost.camera.awaitCommand("disconnect", 5000));
	}

	@Test
	public void quitWifiClosesTheScreen() throws Exception {
		open(CameraHost.options().pushType("usersel"));
		// Item 2 is Quit WiFi: the screen finishes and starts nothing, and the disconnect is
		// awaited after the controller is paused.
		shadowOf(pushAndAwaitPanel()).clickOnItem(2);

		assertTrue(mScreen.isFinishing());
		assertNull(shadowOf(mScreen).getNextStartedActivity());
		mController.pause();
		assertNotNull(mHost.camera.awaitCommand("disconnect", 5000));
	}

	/** Waits until the first file is half received: the stand-in sends the rest 1.5 s later. */
	private void awaitHalfOfTheFirstFile() {
		// Two cells and some progress on the first mean the transfer is stalled inside the first
		// file.
		CameraHost.waitFor(() -> cells().getCount() == 2 && cells().getItem(0).getProgress() > 0, 20000);
	}

	private boolean inCancelShown() {
		for (Dialog theDialog : ShadowDialog.getShownDialogs()) {
			TextView theMessage = theDialog.findViewById(R.id.messageView);
			// Searches every dialog shown so far, not only the latest, because the In cancel
			// dialog may already have been replaced when this runs.
			if (theMessage != null && LocalizedString.getString("In cancel").equals(theMessage.getText().toString())) return true;
		}
		return false;
	}

	private void assertCanceled() {
		CameraHost.waitFor(mScreen::isFinishing, 10000);
		// A cancel leaves exactly one getImage, no media row, and no partial file: the first
		// cell's path is either unset or no longer exists.
		assertTrue(inCancelShown());
		assertEquals(1, received("getImage").size());
		assertTrue(mMedia.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
		String thePartial = cells().getItem(0).mLocalPath;
		assertTrue(thePartial == null || !new File(thePartial).exists());
	}

	@Test
	public void cameraStopPushCancelsTheDownload() throws Exception {
		open(CameraHost.options().pushType("usersel").imagePauseMillis(1500));
		mHost.camera.push();
		awaitHalfOfTheFirstFile();
		// The camera's stopPush request gets status 200 back from the app.
		assertEquals(200, mHost.camera.stopPush(1));

		assertCanceled();
		// When the camera ends the push itself, the app sends it no endPush.
		assertTrue(received("endPush").isEmpty());
	}

	@Test
	public void cameraClosePushCancelsTheDownload() throws Exception {
		open(CameraHost.options().pushType("usersel").imagePauseMillis(1500));
		mHost.camera.push();
		awaitHalfOfTheFirstFile();
		assertEquals(200, mHost.camera.closePush());

		assertCanceled();
		assertTrue(received("endPush").isEmpty());
	}

	@Test
	public void backCancelsTheDownload() throws Exception {
		open(CameraHost.options().pushType("usersel").imagePauseMillis(1500));
		mHost.camera.push();
		awaitHalfOfTheFirstFile();
		mScreen.onBackPressed();

		assertCanceled();
		// When the user cancels with back, the app reports cause 1 to the camera, against cause 0
		// for a finished transfer.
		assertEquals(List.of("{\"cause\":1}"), received("endPush"));
	}

	@Test
	public void backgroundPushRunsTheTransferService() throws Exception {
		open(CameraHost.options().pushType("usersel").background(true));
		mHost.camera.push();
		Intent[] theStarted = new Intent[1];
		// The one-element array lets the lambda hand out the started service intent.
		CameraHost.waitFor(() -> (theStarted[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 10000);
		assertEquals(BackgroundTransferService.class.getName(), theStarted[0].getComponent().getClassName());

		// The host runs the started service as Android would.
		Robolectric.buildService(BackgroundTransferService.class, theStarted[0]).create().startCommand(0, 1);
		// Waits for the toast that ends the transfer, then checks that the two earlier toasts were
		// shown too.
		CameraHost.waitFor(() -> ShadowToast.showedToast("onReceive! 処理が終わりました。"), 20000);
		assertTrue(ShadowToast.showedToast("サービスを開始しました。") && ShadowToast.showedToast("onReceive! 処理を始めます。"));
		assertEquals(2, mMedia.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
		for (ContentValues theRow : mMedia.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
			assertTrue(new File(theRow.getAsString(MediaStore.MediaColumns.DATA)).length() > 0);
		}
		assertEquals(List.of("{\"cause\":0}"), received("endPush"));

		// Re-armed: an alarm in 300 s starts the service again with the same request.
		AlarmManager theAlarms = (AlarmManager) mScreen.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm theAlarm = shadowOf(theAlarms).peekNextScheduledAlarm();
		// The alarm must fire about 300000 ms from now, allowing 20 s of slack for the test's own
		// running time.
		assertTrue(Math.abs(theAlarm.triggerAtTime - System.currentTimeMillis() - 300000) < 20000);
		Intent theAgain = shadowOf(theAlarm.operation).getSavedIntent();
		assertEquals(theStarted[0].getComponent(), theAgain.getComponent());
		// Extras are compared through their string form, so the re-armed intent must carry the
		// same keys and values.
		assertEquals(theStarted[0].getExtras().toString(), theAgain.getExtras().toString());
	}
}

package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInCamera;

/** The live view screen against the stand-in camera: each control, and what closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	/**
	 * Set by open(): the host, the live view's controller, and its activity.
	 */
	private CameraHost mHost;
	private ActivityController<LiveViewActivity> mLive;
	private LiveViewActivity mActivity;

	@After
	public void tearDown() {
		mHost.stop();
	}

	/** Connected to the stand-in in mode live, the live view started and the camera's settings read. */
	private void open(StandInCamera.Options inOptions) throws Exception {
		mHost = new CameraHost(inOptions.mode("live"));
		mHost.startMain();
		mLive = mHost.awaitCameraActivity(LiveViewActivity.class);
		mActivity = mLive.get();
		// The recorded startLive shows that the app has asked the camera for the stream.
		assertNotNull(mHost.camera.awaitCommand("startLive", 10000));
		// The second status poll starts once the first one's answer is on the screen.
		CameraHost.waitFor(() -> mHost.camera.commands().stream().filter(c -> c.name().equals("camStatus")).count() >= 2, 10000);
		// The extra 10 ms lets the looper apply the first status answer to the controls before a
		// test touches them.
		CameraHost.idle(10);
	}

	private View view(int inId) {
		return mActivity.findViewById(inId);
	}

	/**
	 * The body must equal the recorded one as a string, so field order and spacing matter.
	 */
	private boolean sent(String inName, String inBody) {
		return mHost.camera.commands().stream().anyMatch(c -> c.name().equals(inName) && c.body().equals(inBody));
	}

	private void awaitSent(String inName, String inBody) {
		CameraHost.waitFor(() -> sent(inName, inBody), 5000);
	}

	/**
	 * Each call builds a new event whose down time and event time are both now, at view-local
	 * coordinates with no meta state. A DOWN and a later UP are sent as separate calls.
	 */
	private static void touch(View inView, int inAction, float inX, float inY) {
		long theNow = SystemClock.uptimeMillis();
		inView.dispatchTouchEvent(MotionEvent.obtain(theNow, theNow, inAction, inX, inY, 0));
	}

	private static int resId(android.graphics.drawable.Drawable inDrawable) {
		return shadowOf(inDrawable).getCreatedFromResId();
	}

	/** What the GL thread does on a device: the renderer draws the newest decoded frame into a 640x480 surface. */
	private GLSurfaceView.Renderer drawFrame() {
		// The renderer sits in GLSurfaceView's private mRenderer field, so it is read by
		// reflection.
		GLSurfaceView.Renderer theRenderer = ReflectionHelpers.getField(view(R.id.liveView), "mRenderer");
		// A do-nothing GL10: int methods return 0, boolean methods return false, and anything else
		// returns null, so void calls have no effect.
		GL10 theGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null);
		// Creation comes before sizing, as on a device. The 640x480 size is what the renderer fits
		// the image rect to.
		theRenderer.onSurfaceCreated(theGl, null);
		theRenderer.onSurfaceChanged(theGl, 640, 480);
		// onDrawFrame is called on every poll until mTexBitmap is set, meaning a frame has arrived
		// and been turned into the texture bitmap.
		CameraHost.waitFor(() -> {
			theRenderer.onDrawFrame(theGl);
			return ReflectionHelpers.getField(theRenderer, "mTexBitmap") != null;
		}, 5000);
		return theRenderer;
	}

	private AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message(AlertDialog inDialog) {
		return shadowOf(inDialog).getMessage().toString();
	}

	@Test
	public void liveFramesAreReceivedAndDecoded() throws Exception {
		open(CameraHost.options());
		GLSurfaceView.Renderer theRenderer = drawFrame();

		// The stand-in's 320x240 frame fills the 640x480 surface at scale 2.
		LiveViewManager.ImageRectProvider theRect = (LiveViewManager.ImageRectProvider) theRenderer;
		assertEquals(640f, theRect.getImageRect().width(), 0f);
		assertEquals(480f, theRect.getImageRect().height(), 0f);
		assertEquals(2f, theRect.getImageScale().x, 0f);
		Bitmap theTexture = ReflectionHelpers.getField(theRenderer, "mTexBitmap");
		// The sampled pixel at (10, 120) lies inside the texture. A non-zero alpha shows the
		// bitmap holds a drawn image, not a transparent blank.
		assertNotEquals(0, Color.alpha(theTexture.getPixel(10, 120)));
	}

	@Test
	public void tapOnTheLiveViewFocusesThere() throws Exception {
		open(CameraHost.options());
		drawFrame();
		// With scale 2, the tap at (200, 100) on the surface maps to camera position (100, 50):
		// each coordinate is divided by the scale.
		touch(view(R.id.liveView), MotionEvent.ACTION_DOWN, 200f, 100f);
		awaitSent("focus", "{\"xpos\":100,\"ypos\":50}");
	}

	@Test
	public void zoomButtonsSendSpeedWhilePressed() throws Exception {
		// Pressing W sends speed -1 and pressing T sends +1; releasing either sends 0. The fast
		// buttons send -2 and +2.
		open(CameraHost.options().zoomMode(1));
		touch(view(R.id.w_button), MotionEvent.ACTION_DOWN, 1f, 1f);
		awaitSent("zoom", "{\"speed\":-1}");
		touch(view(R.id.w_button), MotionEvent.ACTION_UP, 1f, 1f);
		awaitSent("zoom", "{\"speed\":0}");
		// Without this clear, the second wait for speed 0 would be met at once by the one recorded
		// on W's release.
		mHost.camera.clearCommands();
		touch(view(R.id.t_button), MotionEvent.ACTION_DOWN, 1f, 1f);
		awaitSent("zoom", "{\"speed\":1}");
		touch(view(R.id.t_button), MotionEvent.ACTION_UP, 1f, 1f);
		awaitSent("zoom", "{\"speed\":0}");

		// The camera's zoom-mode 1 shows the fast buttons.
		assertEquals(View.VISIBLE, view(R.id.w_fast_button).getVisibility());
		mHost.camera.clearCommands();
		touch(view(R.id.w_fast_button), MotionEvent.ACTION_DOWN, 1f, 1f);
		awaitSent("zoom", "{\"speed\":-2}");
		touch(view(R.id.w_fast_button), MotionEvent.ACTION_UP, 1f, 1f);
		// No clear is needed before the T fast press, because speed 2 has not been sent before.
		awaitSent("zoom", "{\"speed\":0}");
		touch(view(R.id.t_fast_button), MotionEvent.ACTION_DOWN, 1f, 1f);
		awaitSent("zoom", "{\"speed\":2}");
	}

	@Test
	public void stillShotBlacksOutTheLiveView() throws Exception {
		open(CameraHost.options());
		// Before any shot, Get recent starts disabled.
		assertFalse(view(R.id.getRecentButton).isEnabled());
		view(R.id.shutterButton).performClick();
		// Checked without a wait: the shutter command is already recorded when performClick
		// returns.
		assertTrue(sent("shutter", "{\"action\":1}"));
		CameraHost.idle(10);
		// The hider covers the live view right after the shot and is expected to go INVISIBLE
		// again within 2 s.
		assertEquals(View.VISIBLE, view(R.id.liveViewHider).getVisibility());
		CameraHost.waitFor(() -> view(R.id.liveViewHider).getVisibility() == View.INVISIBLE, 2000);
		// The camera has the new image: the shutter and Get recent are enabled.
		CameraHost.waitFor(() -> view(R.id.shutterButton).isEnabled() && view(R.id.getRecentButton).isEnabled(), 5000);
	}

	@Test
	public void selfTimerCountsDownFromTheCameraAndATapCancels() throws Exception {
		open(CameraHost.options());
		view(R.id.selfTimerToggleButton).performClick();
		shadowOf(latestAlert()).clickOnItem(0);   // 10 s
		awaitSent("timer", "{\"delay\":10}");
		view(R.id.shutterButton).performClick();
		TextView theCount = (TextView) view(R.id.onScreenTextView);
		CameraHost.waitFor(() -> theCount.getVisibility() == View.VISIBLE, 5000);
		// The count starts at the chosen 10 and must step to 9 within 3 s.
		assertEquals("10", theCount.getText().toString());
		CameraHost.waitFor(() -> theCount.getText().toString().equals("9"), 3000);

		// Zoom is disabled while the timer counts down.
		assertFalse(view(R.id.w_button).isEnabled());
		view(R.id.shutterButton).performClick();
		// A second tap during the countdown sends action 0. The count must then hide and zoom come
		// back on.
		assertTrue(sent("shutter", "{\"action\":0}"));
		CameraHost.waitFor(() -> theCount.getVisibility() != View.VISIBLE && view(R.id.w_button).isEnabled(), 3000);
	}

	@Test
	public void selfTimerShotEndsWithTheNewImage() throws Exception {
		open(CameraHost.options());
		view(R.id.selfTimerToggleButton).performClick();
		AlertDialog theDialog = latestAlert();
		// The self-timer dialog offers four choices.
		assertEquals(4, theDialog.getListView().getAdapter().getCount());
		shadowOf(theDialog).clickOnItem(1);   // 2 s
		awaitSent("timer", "{\"delay\":2}");
		CameraHost.idle(10);
		assertFalse(theDialog.isShowing());
		// The button's background shows which timer is set; here it is the 2 s state.
		assertEquals(R.drawable.selftimer_2s_state, resId(view(R.id.selfTimerToggleButton).getBackground()));

		view(R.id.shutterButton).performClick();
		// W going disabled marks the countdown. The hider showing within 4 s is the shot, taken
		// once the 2 s run out.
		CameraHost.waitFor(() -> !view(R.id.w_button).isEnabled(), 3000);   // counting down
		CameraHost.waitFor(() -> view(R.id.liveViewHider).getVisibility() == View.VISIBLE, 4000);   // the shot
		// The shutter stays off from the shot until the camera's status reports the new image.
		assertFalse(view(R.id.shutterButton).isEnabled());
		// The camera's status reports the new image: the shutter comes back.
		CameraHost.waitFor(() -> view(R.id.shutterButton).isEnabled() && view(R.id.getRecentButton).isEnabled(), 5000);
		assertTrue(view(R.id.w_button).isEnabled());
	}

	@Test
	public void theCamerasStopShutterCausesGiveTheirAlerts() throws Exception {
		open(CameraHost.options());
		mHost.camera.stopShutter(4);
		CameraHost.waitFor(() -> latestAlert() != null && latestAlert().isShowing(), 5000);
		assertEquals(LocalizedString.getString("Cant take a picture. Confirm camera."), message(latestAlert()));
		latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		CameraHost.idle(10);
		mHost.camera.stopShutter(8);
		CameraHost.waitFor(() -> latestAlert().isShowing(), 5000);
		assertEquals(LocalizedString.getString("Fail to flash."), message(latestAlert()));
		// Unlike the command error further down, these alerts leave the screen open.
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void movieRecordsUntilTheCameraStops() throws Exception {
		open(CameraHost.options().movieLimitSeconds(3));
		view(R.id.stillMovieSwitch).performClick();
		awaitSent("camMode", "{\"mode\":1}");
		CameraHost.idle(10);
		ImageView theShutter = (ImageView) view(R.id.shutterButton);
		// In movie mode the shutter shows the record drawable; while a movie runs it shows the
		// recording animation.
		assertEquals(R.drawable.rec, resId(theShutter.getDrawable()));

		theShutter.performClick();
		assertTrue(sent("startRecMovie", "{}"));
		CameraHost.idle(10);
		assertEquals(R.drawable.recording_animation, resId(theShutter.getDrawable()));
		// The still/movie switch is locked while a movie records.
		assertFalse(view(R.id.stillMovieSwitch).isEnabled());
		theShutter.performClick();
		assertTrue(sent("endRecMovie", "{}"));
		// The camera's stopRecMovie ends the recording in the app.
		CameraHost.waitFor(() -> resId(theShutter.getDrawable()) == R.drawable.rec && view(R.id.stillMovieSwitch).isEnabled(), 5000);

		// A movie the camera stops by itself (its time limit) restores the controls too.
		CameraHost.waitFor(() -> theShutter.isEnabled(), 5000);
		theShutter.performClick();
		CameraHost.idle(10);
		assertEquals(R.drawable.recording_animation, resId(theShutter.getDrawable()));
		CameraHost.waitFor(() -> resId(theShutter.getDrawable()) == R.drawable.rec && view(R.id.stillMovieSwitch).isEnabled(), 6000);
		assertTrue(mHost.camera.notices().stream().anyMatch(n -> n.event().equals("stopRecMovie") && n.body().equals("{\"cause\":30}")));
	}

	/** A slow drag of the still/movie switch's thumb (at its unchecked end) by inDx; no fling. */
	private void dragSwitch(float inDx) {
		View theSwitch = view(R.id.stillMovieSwitch);
		// The thumb is grabbed half the switch's height from its left edge, which the test takes
		// as the unchecked end of the thumb.
		float theY = theSwitch.getHeight() / 2f;
		// Down, a 10 px move, a move by inDx, and an up at that same spot. For a 200 px wide
		// switch, the short drag moves the thumb 20 px.
		float[] theXs = {theY, theY + 10f, theY + 10f + inDx, theY + 10f + inDx};
		int[] theActions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		long theDown = SystemClock.uptimeMillis();
		for (int i = 0; i < theXs.length; i++) {
			// The events are 500 ms apart, so the release speed stays low and the switch decides
			// by where the thumb was left, not by a fling.
			theSwitch.dispatchTouchEvent(MotionEvent.obtain(theDown, theDown + i * 500, theActions[i], theXs[i], theY, 0));
		}
	}

	@Test
	public void draggingTheSwitchChoosesByWhereTheThumbIsLeft() throws Exception {
		open(CameraHost.options());
		CompoundButton theSwitch = (CompoundButton) view(R.id.stillMovieSwitch);
		dragSwitch(theSwitch.getWidth() / 10f);   // short of half way: it stays still
		CameraHost.idle(10);
		assertFalse(theSwitch.isChecked());
		dragSwitch(theSwitch.getWidth());   // to the end: movie
		assertTrue(theSwitch.isChecked());
		// Only the completed drag to movie sends camMode 1.
		awaitSent("camMode", "{\"mode\":1}");
	}

	@Test
	public void flashDialogAndMovieModeCorrectingTimerAndFlash() throws Exception {
		open(CameraHost.options());
		view(R.id.selfTimerToggleButton).performClick();
		shadowOf(latestAlert()).clickOnItem(2);   // Triple
		// The app sends 100 as the delay for the triple choice.
		awaitSent("timer", "{\"delay\":100}");
		view(R.id.ledLightToggleButton).performClick();
		shadowOf(latestAlert()).clickOnItem(2);   // On
		awaitSent("flash", "{\"flash\":2}");
		CameraHost.idle(10);
		assertEquals(R.drawable.flash_on_state, resId(view(R.id.ledLightToggleButton).getBackground()));
		// The clear lets the waits below, and the ones after switching back, find only commands
		// sent after it.
		mHost.camera.clearCommands();

		// The stand-in's movie mode has no triple timer and only flash off.
		view(R.id.stillMovieSwitch).performClick();
		awaitSent("camMode", "{\"mode\":1}");
		awaitSent("timer", "{\"delay\":0}");
		awaitSent("flash", "{\"flash\":0}");
		CameraHost.idle(10);
		// The controls must also show the corrected values, not only send them.
		assertEquals(R.drawable.selftimer_off_state, resId(view(R.id.selfTimerToggleButton).getBackground()));
		assertEquals(R.drawable.flash_off_state, resId(view(R.id.ledLightToggleButton).getBackground()));

		// Back to still: the still values return.
		view(R.id.stillMovieSwitch).performClick();
		// Since the clear, the only way timer 100 and flash 2 can be recorded here is if the app
		// sends the still values again on returning to still.
		awaitSent("camMode", "{\"mode\":0}");
		awaitSent("timer", "{\"delay\":100}");
		awaitSent("flash", "{\"flash\":2}");
	}

	@Test
	public void trSeriesUsesTogglesAndTheOptionBoxes() throws Exception {
		// With a TR-named camera the timer and flash buttons are toggles: one tap sends the value
		// directly, with no dialog.
		open(CameraHost.options().name("TR-STANDIN"));
		CompoundButton theTimer = (CompoundButton) view(R.id.selfTimerToggleButton);
		theTimer.performClick();
		awaitSent("timer", "{\"delay\":10}");
		view(R.id.ledLightToggleButton).performClick();
		awaitSent("flash", "{\"flash\":1}");
		mHost.camera.clearCommands();

		// Menu item 0 opens the options dialog. For this camera it has check boxes matching the
		// two toggles.
		shadowOf(mActivity).clickMenuItem(0);
		Dialog theOptions = ShadowDialog.getLatestDialog();
		CompoundButton theTimerBox = (CompoundButton) theOptions.findViewById(R.id.selfTimerCheckBox);
		CompoundButton theLedBox = (CompoundButton) theOptions.findViewById(R.id.ledLightCheckBox);
		assertTrue(theTimerBox.isChecked());
		theTimerBox.performClick();
		awaitSent("timer", "{\"delay\":0}");
		theLedBox.performClick();
		awaitSent("flash", "{\"flash\":0}");
		CameraHost.idle(10);
		// Unchecking the boxes sends 0 for both, and the screen's toggles follow the boxes.
		assertFalse(theTimer.isChecked());
		assertFalse(((CompoundButton) view(R.id.ledLightToggleButton)).isChecked());
	}

	@Test
	public void pastButtonSignalsTheCameraAndTurnsOffAfterTenSeconds() throws Exception {
		// With past mode on the camera's side, the past button is shown.
		open(CameraHost.options().pastMode(true));
		ImageView thePast = (ImageView) view(R.id.pastButton);
		assertEquals(View.VISIBLE, thePast.getVisibility());
		thePast.performClick();
		// The past button sends focus at (-2, -2). After about ten seconds the app sends (-1, -1);
		// the 12 s wait leaves room for that.
		awaitSent("focus", "{\"xpos\":-2,\"ypos\":-2}");
		assertEquals(R.drawable.pastbutton_animation, resId(thePast.getDrawable()));
		// The still/movie switch is locked while the past button is active.
		assertFalse(view(R.id.stillMovieSwitch).isEnabled());
		CameraHost.waitFor(() -> sent("focus", "{\"xpos\":-1,\"ypos\":-1}"), 12000);
		CameraHost.idle(10);
		assertEquals(R.drawable.past_button_state, resId(thePast.getDrawable()));
	}

	@Test
	public void optionDialogStoresEmbedGeotag() throws Exception {
		open(CameraHost.options());
		shadowOf(mActivity).clickMenuItem(0);
		Dialog theOptions = ShadowDialog.getLatestDialog();
		// For this non-TR camera the options dialog hides the self-timer box.
		assertEquals(View.INVISIBLE, theOptions.findViewById(R.id.selfTimerCheckBox).getVisibility());
		CompoundButton theGeotag = (CompoundButton) theOptions.findViewById(R.id.geoTagCheckBox);
		assertTrue(theGeotag.isEnabled());
		theGeotag.performClick();
		// Ticking the box stores the geotag setting in the app's preferences at once.
		assertTrue(AppPreferences.getGeoTagState(mActivity));
	}

	@Test
	public void theCamerasTerminateClosesTheScreen() throws Exception {
		open(CameraHost.options());
		mHost.camera.terminate();
		CameraHost.waitFor(() -> mActivity.isFinishing(), 5000);
		// The screen finishes on the camera's terminate notice, and pausing it is what makes the
		// app send disconnect.
		mLive.pause();
		assertNotNull(mHost.camera.awaitCommand("disconnect", 5000));
	}

	@Test
	public void aCommandErrorClosesTheScreenAfterTheAlert() throws Exception {
		open(CameraHost.options());
		mHost.camera.stop();   // the camera is switched off
		touch(view(R.id.w_button), MotionEvent.ACTION_DOWN, 1f, 1f);
		CameraHost.waitFor(() -> latestAlert() != null && latestAlert().isShowing(), 5000);
		// Zoom is the first command the app sends after the camera goes away. Its failure alert
		// names that command and leaves the screen open until the alert is dismissed.
		assertEquals(LocalizedString.getString("fmtWebApiError", "zoom"), message(latestAlert()));
		assertFalse(mActivity.isFinishing());
		latestAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		CameraHost.idle(10);
		// Dismissing the error alert finishes the screen.
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void networkLossClosesTheScreen() throws Exception {
		open(CameraHost.options());
		// With no active network the screen must finish within 5 s, without any alert being
		// dismissed.
		CameraHost.leaveWifi();
		CameraHost.waitFor(() -> mActivity.isFinishing(), 5000);
	}
}

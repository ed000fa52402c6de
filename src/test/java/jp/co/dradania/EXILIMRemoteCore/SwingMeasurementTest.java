package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.talbeza.android.fullmieredummy.collabo.IFullmiereCallback;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInSwingSensor;

/** Golf: the swing button has the swing sensor measure a swing while the camera records it. */
@RunWith(GolfTestRunner.class)
public class SwingMeasurementTest {
	private CameraHost mHost;
	private StandInSwingSensor mSensor = new StandInSwingSensor(1000);
	private LiveViewActivity mLiveView;

	@Before
	public void setUp() throws Exception {
		mHost = new CameraHost(CameraHost.options().name("FC-STANDIN").recMode(9).liveviewType(1));
		mLiveView = mHost.startGolfLiveView(mSensor);
	}

	@After
	public void tearDown() {
		mHost.stopOnceDisconnected();
	}

	private static String dialogMessage() {
		AlertDialog theDialog = ShadowAlertDialog.getLatestAlertDialog();
		return theDialog == null || !theDialog.isShowing() ? null : shadowOf(theDialog).getMessage().toString();
	}

	@Test
	public void sensorEventsStartAndStopTheMovie() throws Exception {
		mLiveView.findViewById(R.id.fullmiereButton).performClick();
		CameraHost.waitFor(() -> LocalizedString.getString("FM_Swing Press button").equals(dialogMessage()), 5000);
		assertEquals(List.of("version/get", "measure/enable", "measure/connect"), mSensor.requests());

		mSensor.pressButton();
		CameraHost.waitFor(() -> LocalizedString.getString("FM_Swing Hold still").equals(dialogMessage()), 5000);
		assertNotNull(mHost.camera.awaitCommand("startRecMovie", 5000));
		CameraHost.waitFor(() -> mHost.camera.commands().stream().anyMatch(c -> c.name().equals("endRecMovie")), 5000);
	}

	@Test
	public void eventsArrivingTogetherAreEachHandled() throws Exception {
		mLiveView.findViewById(R.id.fullmiereButton).performClick();
		CameraHost.waitFor(() -> LocalizedString.getString("FM_Swing Press button").equals(dialogMessage()), 5000);
		// As a device's binder threads may deliver them: started and finished, before the app's main thread runs.
		IFullmiereCallback theApp = ReflectionHelpers.getField(mSensor, "callback");
		theApp.receiveEvent("exilimfullmiere://v1/measure/started?{\"code\":200,\"msg\":\"Started\"}");
		theApp.receiveEvent("exilimfullmiere://v1/measure/finished?{\"code\":200,\"msg\":\"Finished\"}");
		CameraHost.idle(10);
		assertEquals(LocalizedString.getString("FM_Swing Hold still"), dialogMessage());
	}

	@Test
	public void cancellingTheWaitStopsTheMeasurement() {
		mLiveView.findViewById(R.id.fullmiereButton).performClick();
		CameraHost.waitFor(() -> LocalizedString.getString("FM_Swing Press button").equals(dialogMessage()), 5000);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		CameraHost.idle(50);
		assertEquals("measure/stop", mSensor.requests().get(mSensor.requests().size() - 1));
	}
}

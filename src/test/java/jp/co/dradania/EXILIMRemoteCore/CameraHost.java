package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInCamera;

/**
 * Host side of the camera jobs: the stand-in camera at the address the tests point the app at
 * (camera.ip / camera.port in the pom), the device on its Wi-Fi, and the app started from MainActivity.
 */
public class CameraHost {
	public final StandInCamera camera;
	public ActivityController<MainActivity> main;
	private ActivityController<LiveViewActivity> mGolfLiveView;

	public CameraHost(StandInCamera.Options inOptions) throws Exception {
		camera = new StandInCamera(inOptions.port(Integer.getInteger("camera.port")).quiet(true)).start();
	}

	public static StandInCamera.Options options() {
		return new StandInCamera.Options();
	}

	/** The device joins the camera's Wi-Fi: the active network is Wi-Fi, and the requested network becomes available. */
	public static void joinWifi() {
		ConnectivityManager theManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(theManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		for (ConnectivityManager.NetworkCallback theCallback : shadowOf(theManager).getNetworkCallbacks()) {
			theCallback.onAvailable(ShadowNetwork.newInstance(1));
		}
	}

	/** The device leaves the Wi-Fi. */
	public static void leaveWifi() {
		ConnectivityManager theManager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(theManager).setActiveNetworkInfo(null);
	}

	/** Terms and questionnaire answered, Wi-Fi joined, and the main screen started. */
	public MainActivity startMain() {
		return startMain(null);
	}

	/** As startMain(), with the swing-sensor app's service handed to the app's bindService (null: that app is not installed). */
	public MainActivity startMain(IBinder inSwingSensor) {
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		AppPreferences.setTermsOfUseAccepted(true, theApp);
		AppPreferences.setQuestionnairesAccepted(true, theApp);
		String theAction = "com.talbeza.android.fullmieredummy.collabo.IFullmiereService";
		if (inSwingSensor == null) {
			// The swing-sensor app is not installed.
			shadowOf(theApp).declareActionUnbindable(theAction);
		} else {
			shadowOf(theApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(theAction).setPackage(theApp.getPackageName()),
					new ComponentName(theApp.getPackageName(), inSwingSensor.getClass().getName()), inSwingSensor);
		}
		joinWifi();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		return main.get();
	}

	/** Terms and questionnaire answered, and the main screen started off Wi-Fi (the host's default mobile network only). */
	public static ActivityController<MainActivity> startMainAnswered() {
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		AppPreferences.setTermsOfUseAccepted(true, theApp);
		AppPreferences.setQuestionnairesAccepted(true, theApp);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Starts the activity MainActivity started for the camera's mode, once it has. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> ActivityController<T> awaitCameraActivity(Class<T> inClass) {
		Intent[] theIntent = new Intent[1];
		waitFor(() -> (theIntent[0] = shadowOf(main.get()).getNextStartedActivity()) != null, 20000);
		assertTrue(theIntent[0].getComponent().getClassName(), theIntent[0].getComponent().getClassName().equals(inClass.getName()));
		main.pause().stop();
		return Robolectric.buildActivity(inClass, theIntent[0]).setup();
	}

	/** Golf variant: started with the swing-sensor service, into the live view once it shows the swing button (the camera setting is read). */
	public LiveViewActivity startGolfLiveView(IBinder inSwingSensor) {
		startMain(inSwingSensor);
		mGolfLiveView = awaitCameraActivity(LiveViewActivity.class);
		LiveViewActivity theLiveView = mGolfLiveView.get();
		waitFor(() -> theLiveView.findViewById(R.id.fullmiereButton).getVisibility() == View.VISIBLE, 10000);
		return theLiveView;
	}

	/** Host side: an app is installed whose activity handles the action (with the data scheme, if given). */
	public static void installApp(String inAction, String inScheme) {
		ComponentName theActivity = new ComponentName("installed.app", "installed.app." + inAction + "." + inScheme);
		IntentFilter theFilter = new IntentFilter(inAction);
		theFilter.addCategory(Intent.CATEGORY_DEFAULT);
		if (inScheme != null) {
			theFilter.addDataScheme(inScheme);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(theActivity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(theActivity, theFilter);
	}

	/** Runs the main looper with the clock in step with real time until the condition holds. */
	public static void waitFor(BooleanSupplier inCondition, long inTimeoutMs) {
		long theEnd = System.currentTimeMillis() + inTimeoutMs;
		while (!inCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < theEnd);
			idle(50);
		}
	}

	public static void idle(long inMs) {
		try {
			Thread.sleep(inMs);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(inMs));
	}

	/** Ends the app's run as its process would: the main screen's connection attempts, the live view (freeing its UDP port), the camera link, the app's server and the network checker stop. */
	public void stop() {
		// A main screen still trying to connect stops trying, or its timer would connect to the next test's camera.
		if (main != null && main.get().isResumed()) {
			main.pause();
		}
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		if (theApp.getLiveViewManager() != null) {
			// The receive thread tells the camera endLive after endLive() returns; the camera stays until it has,
			// or the failed request's alert would come up in the next test.
			boolean theLive = count("startLive") > count("endLive");
			camera.clearCommands();
			theApp.getLiveViewManager().endLive();
			if (theLive) {
				try {
					camera.awaitCommand("endLive", 3000);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		theApp.getCameraConnectionManager().disconnectFromCamera();
		theApp.getNetworkStateChecker().stop();
		camera.stop();
	}

	private long count(String inCommand) {
		return camera.commands().stream().filter(c -> c.name().equals(inCommand)).count();
	}

	/**
	 * stop(), once the user has left the app (the golf live view's live view ends, a main screen still up closes
	 * and its camera search with it) and the app has ended the camera link and closed its own server (on a thread
	 * of its own), so the next test's app can open those ports and has the camera to itself.
	 */
	public void stopOnceDisconnected() {
		RemoteApp theApp = (RemoteApp) RuntimeEnvironment.getApplication();
		if (mGolfLiveView != null) {
			mGolfLiveView.pause();
		}
		if (main != null && main.get().isResumed()) {
			main.get().finish();
			main.pause();
		}
		theApp.getCameraConnectionManager().disconnectFromCamera();
		try {
			waitFor(() -> {
				try (ServerSocket theSocket = new ServerSocket(theApp.getAppHttpdPort())) {
					return true;
				} catch (IOException e) {
					return false;
				}
			}, 10000);
		} finally {
			stop();
		}
	}
}

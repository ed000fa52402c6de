/*
 * Acts as the process-wide hub for a camera remote. onCreate builds the network checker, the
 * request-network singleton, the HTTP service discoverer, the connection manager and the location
 * updater. The class then relays events from them, and from the current CameraService, to every
 * registered NotificationListener. Each notify method walks mNotificationListeners under that
 * list's lock, so every screen that registered a listener gets the same callback. A listener added
 * late is told the current connection state at once, and also gets any start-push event that no
 * listener accepted earlier. The class also shows one error alert at a time and can re-send a
 * camera temperature alert through the listeners.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jmdns.ServiceInfo;

public class RemoteApp extends Application implements ICameraServiceDiscovererCompletion {
	static final String TAG = "RemoteApp";

	private static final String GOLF_APP_PACKAGE_NAME = "jp.co.dradania.exilimremoteforgolf";

	/**
	 * Every callback does nothing by default and onStartPush returns false, so a subscriber
	 * overrides only the events it needs. Returning true from onStartPush counts the push as
	 * handled; otherwise RemoteApp keeps it for the next listener that is added.
	 */
	public static class NotificationListener {
		public void onNetworkConnected() {
		}

		public void onNetworkDisconnected() {
		}

		public void onServiceFound(String inServiceName, String inAddress, int inHttpPort, HashMap<String, String> inInfo) {
		}

		public void onServiceLost() {
		}

		public void didCheckConnectableService(ServiceInfo inServiceInfo, boolean isConnectable) {
		}

		public void onTerminate() {
		}

		public void onStartShutter(int inCountdown) {
		}

		public void onStopShutter(int cause) {
		}

		public void onStopRecMovie(int cause) {
		}

		public boolean onStartPush(List<String> filenames, boolean isBackgroundTransfer) {
			return false;
		}

		public void onStopPush(int cause) {
		}

		public void onError(String command, int result) {
		}
	}

	/**
	 * Formats a raw address as text by its length. A 4-byte address becomes dotted decimal. A
	 * 16-byte address becomes 16 unsigned decimal values joined by colons. Any other length
	 * returns null.
	 */
	private String getAddressBytesStr(byte[] inAddressBytes) {
		String theAddressStr = null;
		switch (inAddressBytes.length) {
		case 4:
			theAddressStr = (inAddressBytes[0] & 0xff) + "." + (inAddressBytes[1] & 0xff) + "." + (inAddressBytes[2] & 0xff) + "." + (inAddressBytes[3] & 0xff);
			break;
		case 16:
			theAddressStr = (inAddressBytes[0] & 0xff) + ":" + (inAddressBytes[1] & 0xff) + ":" + (inAddressBytes[2] & 0xff) + ":" + (inAddressBytes[3] & 0xff) + ":" + (inAddressBytes[4] & 0xff) + ":"
					+ (inAddressBytes[5] & 0xff) + ":" + (inAddressBytes[6] & 0xff) + ":" + (inAddressBytes[7] & 0xff) + ":" + (inAddressBytes[8] & 0xff) + ":" + (inAddressBytes[9] & 0xff) + ":"
					+ (inAddressBytes[10] & 0xff) + ":" + (inAddressBytes[11] & 0xff) + ":" + (inAddressBytes[12] & 0xff) + ":" + (inAddressBytes[13] & 0xff) + ":" + (inAddressBytes[14] & 0xff) + ":"
					+ (inAddressBytes[15] & 0xff);
			break;
		default:
			break;
		}
		return theAddressStr;
	}

	/**
	 * Guarded by its own monitor in add, remove and every notify method. Callbacks run while that
	 * lock is held, so a callback that adds or removes a listener on the same thread changes the
	 * list during the loop.
	 */
	private List<NotificationListener> mNotificationListeners = new ArrayList<NotificationListener>();

	/**
	 * Pending start-push state. It is set when no listener accepted onStartPush, and replayed and
	 * cleared by addNotificationListener once some listener accepts it.
	 */
	private boolean mHasUnhandledStartPush;
	private List<String> mStartPushFilenames;
	private boolean mIsBackgroundTransfer;

	private boolean mIsUpgrade;
	private boolean mIsGolfApp;

	/**
	 * Post-incremented by getNotificationId, so ids run 1, 2, 3 and so on for the life of the
	 * process.
	 */
	private int mNotificationId = 1;

	private NetworkStateChecker mNetworkStateChecker;

	private ICameraServiceDiscoverer mCameraServiceDiscoverer;

	private CameraConnectionManager mCameraConnectionManager;

	private LocationUpdater mLocationUpdater;

	private CameraService mCameraService;

	private ImageDownloader.Handler<?> mImageDownloadHandler;

	private LiveViewManager mLiveViewManager;

	/**
	 * Non-null while an error alert is on screen; showErrorAlert drops new errors until it is
	 * cleared.
	 */
	private Dialog mAlertDialog;

	/**
	 * Set only for RESULT_FAIL_TEMPERATURE, so restoreAlertIfNeed can raise that alert again; a
	 * result of 0 means nothing is stored.
	 */
	private String mAlertCommandToRestore;
	private int mAlertResultToRestore;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate:");

		super.onCreate();

		// Set up before the other components are built, ahead of any code that calls
		// LocalizedString.getString.
		LocalizedString.create(this);

		// Upgrade check
		mIsUpgrade = this.checkUpgrade();

		// GOLF version check
		final String thePackageName = getPackageName();
		// Must be set before the discoverer is built, because getAppHttpdPort reads it to pick the
		// HTTP port.
		mIsGolfApp = thePackageName.equals(GOLF_APP_PACKAGE_NAME);
		Log.i(TAG, "PackageName: " + thePackageName + ", isGOLF=" + mIsGolfApp);

		// Reset QuestionnairesActivity flag
		QuestionnairesActivity.setIsViewShownOnce(false);

		// Info
		String theInfo = "";
		theInfo += " BOARD=" + Build.BOARD;
		theInfo += " BRAND=" + Build.BRAND;
		theInfo += " DEVICE=" + Build.DEVICE;
		// Build.HARDWARE exists only from API 8 and Build.SERIAL only from API 9, hence these SDK
		// checks.
		if (Build.VERSION.SDK_INT >= 8) {
			theInfo += " HARDWARE=" + Build.HARDWARE;
		}
		theInfo += " HOST=" + Build.HOST;
		theInfo += " ID=" + Build.ID;
		theInfo += " MANUFACTURER=" + Build.MANUFACTURER;
		theInfo += " MODEL=" + Build.MODEL;
		theInfo += " PRODUCT=" + Build.PRODUCT;
		if (Build.VERSION.SDK_INT >= 9) {
			theInfo += " SERIAL=" + Build.SERIAL;
		}
		theInfo += " TYPE=" + Build.TYPE;
		theInfo += " USER=" + Build.USER;
		Log.i(TAG, "Info" + theInfo);

		// Start NetworkStateChecker
		mNetworkStateChecker = new NetworkStateChecker(this) {
			// Turns each connection change into notifyConnected or notifyDisconnected for all
			// current listeners.
			@Override
			protected void onConnectionChanged(boolean isConnected) {
				if (isConnected) {
					notifyConnected();
				} else {
					notifyDisconnected();
				}
			}
		};
		mNetworkStateChecker.start();

		// Start Request Network Manager
		RequestNetworkManager.create(this);
		// Must run before the addNotificationListener call at the end of onCreate. On API 21 and
		// later, that call uses getInstance(), which throws IllegalStateException until create has
		// run.
		RequestNetworkManager.getInstance().onCreate();

		// Start CameraServiceDiscoverer
		mCameraServiceDiscoverer = new CameraServiceDiscovererViaHttp(this, getAppHttpdPort(), this);

		// Start CameraConnectionManager
		mCameraConnectionManager = new CameraConnectionManager(this);

		{
			// ScreenOn, OFF
			final IntentFilter theFilter = new IntentFilter();
			theFilter.addAction(Intent.ACTION_SCREEN_ON);
			theFilter.addAction(Intent.ACTION_SCREEN_OFF);

			// Only logs screen on and off; no other state depends on it.
			BroadcastReceiver mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
						Log.i(TAG, "screen off.");
					} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
						Log.i(TAG, "screen on.");
					}

				}
			};

			registerReceiver(mReceiver, theFilter);
		}

		// LocationUpdater
		mLocationUpdater = new LocationUpdater(this);

		// Cancel a running image push download when the push stops
		addNotificationListener(new NotificationListener() {
			@Override
			public void onStopPush(int inCause) {
				// Cancels only when the current handler reports forImagePush(), so an ordinary
				// download keeps running. onClosePush reaches this path as well, with
				// CAUSE_NORMAL.
				if (mImageDownloadHandler != null && mImageDownloadHandler.forImagePush()) {
					mImageDownloadHandler.cancel(true, false);
				}
			}
		});

	}

	@Override
	public void onTerminate() {
		// Releases the Wi-Fi broadcast receiver and the network request before the platform
		// teardown.
		RequestNetworkManager.getInstance().onTerminate();
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "onLowMemory:");
	}

	@Override
	public void onServiceFound(String inServiceName, String inAddress, int inHttpPort, HashMap<String, String> inInfo) {
		notifyServiceFound(inServiceName, inAddress, inHttpPort, inInfo);
	}

	@Override
	public void onServiceLost() {
		notifyServiceLost();
	}

	@Override
	public boolean isConnectableService(ServiceInfo inServiceInfo) {
		// Defaults to connectable, and tells no listener, when no connection manager exists.
		// Otherwise the service's "TYP" property decides, and every listener hears the result.
		boolean connectable = true;
		if (mCameraConnectionManager != null) {
			String theTYP = inServiceInfo.getPropertyString("TYP");
			connectable = mCameraConnectionManager.isConnectableSeries(theTYP);

			notifyDidCheckConnectableService(inServiceInfo, connectable);
		}
		return connectable;
	}

	public void onError(String command, int result) {
		notifyError(command, result);
	}

	/**
	 * Returns the current id and then advances it; the first call returns 1.
	 */
	public int getNotificationId() {
		return mNotificationId++;
	}

	/**
	 * Re-sends a stored temperature alert as a listener onError rather than as a dialog. The
	 * stored values are cleared, so the alert repeats only once.
	 */
	public void restoreAlertIfNeed() {
		Log.d(TAG, "restoreAlertIfNeed(Commmand=" + mAlertCommandToRestore + ", Result=" + mAlertResultToRestore + ")");
		if (mAlertCommandToRestore != null && mAlertResultToRestore != 0) {
			notifyError(mAlertCommandToRestore, mAlertResultToRestore);
			mAlertCommandToRestore = null;
			mAlertResultToRestore = 0;
		}
	}

	/**
	 * Runs on the activity's UI thread. If an alert is already showing, the new error is only
	 * logged and onDismissAction never runs for it. Otherwise a dialog is built from inResult and
	 * shown, and onDismissAction runs when that dialog is dismissed.
	 */
	public void showErrorAlert(final String inCommand, final int inResult, final Activity inActivity, final Runnable onDismissAction) {
		inActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAlertDialog != null) {
					Log.i(TAG, "ErrorAlert shown.");
				} else {
					// Clears any earlier restore state, so only a temperature alert leaves
					// something for restoreAlertIfNeed.
					mAlertCommandToRestore = null;
					mAlertResultToRestore = 0;

					String t = LocalizedString.getString("ERROR");
					String m;

					switch (inResult) {
					case CameraService.RESULT_ILLEGAL_CAMERA:
						m = LocalizedString.getString("Can't support this camera.");
						break;
					case CameraService.RESULT_ILLEGAL_MODE:
						m = LocalizedString.getString("Can't support this camera.");
						// Puts the command in the text. For example, a command "foo" gives the
						// base message followed by (\"foo\" is unknown mode).
						m += " (\"" + inCommand + "\" is unknown mode)";
						break;
					case CameraService.RESULT_FAIL_FLASH:
						m = LocalizedString.getString("Fail to flash.");
						break;
					case CameraService.RESULT_FAIL_TEMPERATURE:
						// Remembered so the alert can be shown again later
						t = LocalizedString.getString("ALERT");
						m = LocalizedString.getString("Please wait for the temperature of the camera to cool down.");
						mAlertCommandToRestore = inCommand;
						mAlertResultToRestore = inResult;
						break;
					case CameraService.RESULT_DCIM_FOLDER_OVERFLOW:
					case CameraService.RESULT_MEMORY_FULL:
						m = LocalizedString.getString("Cant take a picture. Confirm camera.");
						break;

					default:
						// Any result not listed falls back to a formatted message that names the
						// failing command.
						m = LocalizedString.getString("fmtWebApiError", inCommand);
						break;
					}

					Log.w("RemoteApp", "Alert: " + t + ", " + m);

					mAlertDialog = new AlertDialog.Builder(inActivity).setTitle(t).setMessage(m).setNeutralButton(LocalizedString.getString("OK"), null).show();
					// The listener is attached after show(), so it fires on any dismissal,
					// including one from dismissErrorAlert.
					mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Clears the field only if it still refers to this dialog, so a later
							// alert stored there is not lost.
							if (dialog == mAlertDialog) {
								mAlertDialog = null;
							}
							if (onDismissAction != null) {
								onDismissAction.run();
							}
						}
					});
				}
			}
		});
	}

	public void dismissErrorAlert() {
		if (mAlertDialog != null) {
			// The field is cleared right after dismiss(), so the dismiss listener finds no match
			// and leaves it alone, but onDismissAction still runs.
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}
	}

	public void addNotificationListener(NotificationListener inNotificationListener) {
		synchronized (mNotificationListeners) {
			mNotificationListeners.add(inNotificationListener);
		}

		// Replays the current state to the new listener only; existing listeners are not called
		// again.
		boolean isConnected = mNetworkStateChecker.isConnected();
		// On API 21 and later, connected also requires a bound Wi-Fi Network from
		// RequestNetworkManager, unless the network request threw. In that case the checker's
		// state alone decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !RequestNetworkManager.IsRequestNetworkFailed()){
			isConnected = isConnected && (RequestNetworkManager.getInstance().getNetwork() != null);
		}
		if (isConnected) {
			// ReAttach
			Log.v(TAG, "ReAttach NotificationListener: NetworkStateChecker.isConnected");
			inNotificationListener.onNetworkConnected();

			// ReAttach
			mCameraServiceDiscoverer.notifyService();
		} else {
			inNotificationListener.onNetworkDisconnected();
		}

		// The stored push goes to all listeners, not just the new one, and is cleared only if some
		// listener returns true. mIsBackgroundTransfer keeps its last value.
		if (mHasUnhandledStartPush) {
			if (notifyStartPush(mStartPushFilenames, mIsBackgroundTransfer)) {
				mHasUnhandledStartPush = false;
				mStartPushFilenames = null;
			}
		}
	}

	public void removeNotificationListener(NotificationListener inNotificationListener) {
		synchronized (mNotificationListeners) {
			mNotificationListeners.remove(inNotificationListener);
		}
	}

	public NetworkStateChecker getNetworkStateChecker() {
		return mNetworkStateChecker;
	}

	public ICameraServiceDiscoverer getCameraServiceDiscoverer() {
		return mCameraServiceDiscoverer;
	}

	public CameraConnectionManager getCameraConnectionManager() {
		return mCameraConnectionManager;
	}

	public LocationUpdater getLocationUpdater() {
		return mLocationUpdater;
	}

	public boolean isUpgrade() {
		return mIsUpgrade;
	}

	public boolean isGolfApp() {
		return mIsGolfApp;
	}

	public String getApplicationName() {
		String applicationName = "";
		try {
			// Returns an empty string if the package lookup or label load throws.
			final PackageInfo theInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			applicationName = theInfo.applicationInfo.loadLabel(getPackageManager()).toString();
		} catch (Exception e) {
		}

		return applicationName;
	}

	public int getAppHttpdPort() {
		// The golf package uses its own HTTP server port; this value goes to both the discoverer
		// and each CameraService.
		return isGolfApp() ? CameraService.kHTTPServerPortForGolf : CameraService.kHTTPServerPort;
	}

	public void setCameraService(String inServiceName, String inAddress, int inPort) {
		// Each call replaces the current service with a new one whose callbacks feed the listener
		// fan-out below.
		mCameraService = new CameraService(inServiceName, inAddress, inPort, getAppHttpdPort(), this) {

			@Override
			protected void onTerminate() {
				notifyTerminate();
			}

			@Override
			protected void onStartShutter(int inCountdown) {
				notifyStartShutter(inCountdown);
			}

			@Override
			protected void onStopShutter(int cause) {
				notifyStopShutter(cause);
			}

			@Override
			protected void onStopRecMovie(int cause) {
				notifyStopRecMovie(cause);
			}

			@Override
			protected void onStartPush(List<String> filenames, boolean isBackgroundTransfer) {
				// Clears any older pending push first, then stores this one only if no listener
				// accepted it.
				mHasUnhandledStartPush = false;
				mStartPushFilenames = null;
				if (!notifyStartPush(filenames, isBackgroundTransfer)) {
					mHasUnhandledStartPush = true;
					mStartPushFilenames = filenames;
					mIsBackgroundTransfer = isBackgroundTransfer;
				}
			}

			@Override
			protected void onStopPush(int inCause) {
				notifyStopPush(inCause);
			}

			@Override
			protected void onClosePush() {
				// A close is reported to listeners as a stop with CAUSE_NORMAL, so listeners
				// cannot tell the two apart.
				notifyStopPush(CameraService.CAUSE_NORMAL);
			}

		};
	}

	public void unsetCameraService() {
		mCameraService = null;
	}

	public CameraService getCameraService() {
		return mCameraService;
	}

	public void setLiveViewManager(LiveViewManager inLiveViewManager) {
		mLiveViewManager = inLiveViewManager;
	}

	public LiveViewManager getLiveViewManager() {
		return mLiveViewManager;
	}

	public void setImageDownloadHandler(ImageDownloader.Handler<?> inImageDownloadHandler) {
		mImageDownloadHandler = inImageDownloadHandler;
	}

	public void unsetImageDownloadHandler(ImageDownloader.Handler<?> inImageDownloadHandler) {
		// Clears only when the caller passes the handler that is currently stored, so a stale
		// handler cannot remove a newer one.
		if (mImageDownloadHandler == inImageDownloadHandler) {
			mImageDownloadHandler = null;
		}
	}

	public ImageDownloader.Handler<?> getImageDownloadHandler() {
		return mImageDownloadHandler;
	}

	private void notifyConnected() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onNetworkConnected();
			}
		}
	}

	private void notifyDisconnected() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onNetworkDisconnected();
			}
		}
	}

	private void notifyServiceFound(String inServiceName, String inAddress, int inHttpPort, HashMap<String, String> inInfo) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onServiceFound(inServiceName, inAddress, inHttpPort, inInfo);
			}
		}
	}

	private void notifyServiceLost() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onServiceLost();
			}
		}
	}

	private void notifyDidCheckConnectableService(ServiceInfo inServiceInfo, boolean isConnectable) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.didCheckConnectableService(inServiceInfo, isConnectable);
			}
		}
	}

	private void notifyTerminate() {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onTerminate();
			}
		}
	}

	private void notifyStartShutter(int inCountdown) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onStartShutter(inCountdown);
			}
		}
	}

	private void notifyStopShutter(int cause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onStopShutter(cause);
			}
		}
	}

	private void notifyStopRecMovie(int cause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onStopRecMovie(cause);
			}
		}
	}

	private boolean notifyStartPush(List<String> filenames, boolean isBackgroundTransfer) {
		boolean handled = false;
		synchronized (mNotificationListeners) {
			// Every listener is called even after one returns true; the push counts as handled if
			// any of them returned true.
			for (NotificationListener listener : mNotificationListeners) {
				if (listener.onStartPush(filenames, isBackgroundTransfer)) {
					handled = true;
				}
			}
		}
		return handled;
	}

	private void notifyStopPush(int inCause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onStopPush(inCause);
			}
		}
	}

	private void notifyError(String inCommand, int result) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onError(inCommand, result);
			}
		}
	}

	private boolean checkUpgrade() {
		boolean isUpgrade = false;

		// Upgrade is true only when the terms of use were accepted but the questionnaire key is
		// absent. A new install, where the terms are not yet accepted, gives false, and so does an
		// install that already has the key.
		if (AppPreferences.getTermsOfUseAccepted(this)) {
			if (AppPreferences.isExistsKey_GetQuestionnairesAccepted(this)) {
				isUpgrade = false;
			} else {
				isUpgrade = true;
			}
		}

		Log.d(TAG, "isUpgrade=" + isUpgrade);
		return isUpgrade;
	}
}

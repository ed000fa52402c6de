/*
 * Drives the app's start screen: it waits for a network, lets camera service discovery report a
 * camera, retries connecting to that camera on a timer, and on success opens either a live view or
 * a photo-receiving activity. Results from the application's notification listener and from
 * connection callbacks are moved to the UI thread with runOnUiThread before any view is touched.
 * The field mState records which screen is showing; it chooses the icon image and, while
 * connecting or connected, disables the settings menu and the back key. On each resume, the
 * terms-of-use and questionnaire gates come first; only then is the listener registered, after a
 * delay. onPause cancels pending work and disconnects unless a camera activity was just launched.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.ServiceInfo;

public class MainActivity extends ActivityWithLogo {
	private final static boolean ENABLE_RESET_SETTINGS = false;
	private static final String TAG = "MainActivity";
	/**
	 * When true, a failed connect attempt switches the screen to the failed state, but only while
	 * the network checker still reports a connection.
	 */
	private static final boolean USE_ERROR_STATUS = true;

	/**
	 * Selects the icon in setIconViewImage. NO_NETWORK and CAMERA_NOT_FOUND show the app logo,
	 * CONNECTING_TO_CAMERA shows a connecting image chosen by orientation, and NOT_CONNECTABLE
	 * hides the icon.
	 */
	private enum State {
		NO_NETWORK,
		CAMERA_NOT_FOUND,
		CONNECTING_TO_CAMERA,
		NOT_CONNECTABLE,
	}

	/**
	 * setViewForConnecting maps BUSY and FAILED to State.NOT_CONNECTABLE, and CONNECTING and
	 * CONNECTED to State.CONNECTING_TO_CAMERA. Only CONNECTED shows the progress bar and the green
	 * status image.
	 */
	enum ConnectState {
		CONNECTING,
		CONNECTED,
		BUSY,
		FAILED
	}

	/**
	 * Layout selectors for setView; any value other than DEVICE_VIEW shows the message view.
	 */
	private final int MESSAGE_VIEW = 0;
	private final int DEVICE_VIEW = 1;

	/**
	 * Period between connect attempts, in milliseconds (3000).
	 */
	private static final int TRY_CONNECTION_INTERVAL = 3*1000;
	/**
	 * Repeats connectToCamera on a java.util.Timer until a connection succeeds or stop is called.
	 * start and stop are synchronized because stop is reached from the connection callback as well
	 * as from UI-thread code.
	 */
	private class CameraConnectionTry {
		private static final String TAG = "CameraConnectionTry";

		private Timer mTimer;

		/**
		 * The first attempt runs at once (delay 0) and then every 3000 ms on the Timer thread. A
		 * second start while a timer exists is ignored, so a newly found service does not replace
		 * the attempt already running.
		 */
		public synchronized void start(final String name, final String address, final int port, HashMap<String, String> inInfo) {
			if (mTimer == null) {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						tryConnect(name, address, port, inInfo);
					}
				}, 0, TRY_CONNECTION_INTERVAL);
			}
			else {
				Log.w(TAG, "Already started");
			}
		}

		/**
		 * Cancelling ends all further runs; setting the field to null lets a later start schedule
		 * a new timer.
		 */
		public synchronized void stop() {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			else {
				Log.w(TAG, "Already stopped");
			}
		}

		/**
		 * Each tick issues a fresh connect request. The result code is routed as follows:
		 * RESULT_OK goes to onConnected, RESULT_BUSY to onBusy, and every other code to onFail.
		 */
		private void tryConnect(String name, String address, int port, HashMap<String, String> inInfo) {
			mApplicationContext.getCameraConnectionManager().connectToCamera(name, address, port, inInfo,
					new CameraConnectionManager.ConnectCallback() {
						@Override
						public void onResult(final String name, final String type, int result) {
							switch (result) {
							case CameraService.RESULT_OK:
								onConnected(name, type);
								break;
							case CameraService.RESULT_BUSY:
								onBusy(name);
								break;
							default:
								onFail(result);
								break;
							}

						}
					});
		}

		/**
		 * Stops retrying before anything else, so no further attempts follow a success. The
		 * callback's name value arrives here as mode, which startCameraActivity compares with
		 * "live" and "push". invalidateOptionsMenu refreshes the items, whose enabled state
		 * depends on the connection.
		 */
		private void onConnected(final String mode, final String type) {
			stop();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
					startCameraActivity(mode, type);
				}
			});
		}

		/**
		 * The timer keeps running while the camera is busy; the screen only shows who is using it.
		 */
		private void onBusy(final String nameOther) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setViewForBusy(nameOther);
				}
			});
		}

		/**
		 * A failure leaves the timer running so the next tick tries again. With the network down,
		 * nothing changes here; onNetworkDisconnected resets the view to idle instead.
		 */
		private void onFail(int result) {
			if (USE_ERROR_STATUS) {
				if (mApplicationContext.getNetworkStateChecker().isConnected()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setViewForConnectFailed();
						}
					});
				}
			}
		}
	}

	private RemoteApp mApplicationContext; // アプリケーションコンテキスト
	/**
	 * Set when a found service starts connecting and cleared by disconnect. setViewForConnecting
	 * shows it as the device name, or a "not found" text when it is null.
	 */
	private String mServiceName;
	/**
	 * Cancelled in onPause, so a pending launch does not fire after the activity has left the
	 * screen.
	 */
	private Util.DelayedTask mCameraActivity = new Util.DelayedTask(); // カメラの機能Activityを遅延実行用
	/**
	 * Set just before a camera activity is launched and cleared on every onResume. onPause reads
	 * it to keep the connection open for the launched activity.
	 */
	private boolean mCameraActivityStarted;
	/**
	 * Holds the delayed listener registration scheduled by onResume; onPause cancels it.
	 */
	private Util.DelayedTask mDelayedResume = new Util.DelayedTask();
	/**
	 * While false, onPause disconnects only when no camera activity was launched.
	 */
	private static final boolean RESUME_DELAY_AFTER_DISCONNECT = false;

	/**
	 * Delay in milliseconds (2000) before onResume registers the notification listener.
	 */
	private static final int RESUME_DELAY = 2*1000;
	private int mResumeDelay = RESUME_DELAY;

	private CameraConnectionTry mCameraConnectionTry = new CameraConnectionTry();
	/**
	 * Changed only through setView; setIconViewImage and isDisableShowOtherView read it.
	 */
	private State mState = State.NO_NETWORK;

	/**
	 * Non-null while the terms dialog is open, so repeated onResume calls do not stack a second
	 * dialog. Every button or cancel path clears it.
	 */
	private Dialog mTermsOfUseDialog;

	/**
	 * Registered by the delayed resume task or by accepting the terms, and removed in onPause.
	 * Each callback updates views only through runOnUiThread.
	 */
	private RemoteApp.NotificationListener mNotificationListener = new RemoteApp.NotificationListener() {
		// Allows only one error alert at a time; the alert's completion runnable clears it.
		private boolean mErrorOccured;

		@Override
		public void onNetworkConnected() {
			Log.i(TAG, "onNetworkConnected:");
			mApplicationContext.getCameraServiceDiscoverer().start();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setViewForIdle();
				}
			});
		}

		@Override
		public void onNetworkDisconnected() {
			Log.i(TAG, "onNetworkDisconnected:");
			// Retries and discovery stop before the view resets, so no attempt runs without a
			// network.
			mCameraConnectionTry.stop();
			mApplicationContext.getCameraServiceDiscoverer().stop(false);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setViewForIdle();
				}
			});
		}

		@Override
		public void onServiceFound(final String name, final String address, final int port,
				final HashMap<String, String> inInfo) {
			Log.i(TAG, "onServiceFound: name=" + name + "(" + address + ":" + port + ")");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Updates mServiceName and the view before starting the retry timer. If a
					// timer is already running, start is ignored, but the screen still shows the
					// new name.
					setViewForConnecting(name);
					mCameraConnectionTry.start(name, address, port, inInfo);
				}
			});
		}

		@Override
		public void onServiceLost() {
			Log.i(TAG, "onServiceLost:");
			mCameraConnectionTry.stop();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setViewForIdle();
				}
			});
		}

		@Override
		public void onError(String command, int result) {
			Log.w(TAG, "onError(command=" + command + ", result=" + result + ")");

			// エラー表示は -9 と -1002 の場合のみ
			switch (result) {
			case CameraService.RESULT_FAIL_TEMPERATURE:
			case CameraService.RESULT_ILLEGAL_CAMERA:
				break;
			case CameraService.RESULT_BUSY:
				return;
			default:
				return;
			}

			// For an illegal camera, the retry timer is stopped so no further attempts are made;
			// the temperature failure keeps retrying.
			if (result == CameraService.RESULT_ILLEGAL_CAMERA) {
				mCameraConnectionTry.stop();
			}

			if (!mErrorOccured) {
				mErrorOccured = true;
				mApplicationContext.showErrorAlert(command, result, MainActivity.this,
						new Runnable() {
							@Override
							public void run() {
								mErrorOccured = false;
							}
						});
			}
		}

		@Override
		public void didCheckConnectableService(final ServiceInfo inServiceInfo, boolean isConnectable) {
			final String theTYP = inServiceInfo.getPropertyString("TYP");
			Log.d(TAG, "\"" + inServiceInfo.getName() + "\" (series=" + theTYP + "): connectable=" + isConnectable);
			if (!isConnectable) {
				final String theMessage = LocalizedString.getString("Can't support this camera.") + " (" + inServiceInfo.getName() + ")";
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setViewForConnecting(ConnectState.CONNECTING, theMessage);
					}
				});
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	//----------------------------------------------------------------------
	// アプリケーションメニュー操作
	//----------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu inMenu) {
		// A single item; onOptionsItemSelected opens settings whichever item is chosen.
		inMenu.add(LocalizedString.getString("Setting"));

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu inMenu) {
		// Disables every item while connecting or connected, so settings cannot be opened during a
		// connection.
		if (isDisableShowOtherView()) {
			for (int i = 0; i < inMenu.size(); ++i) {
				inMenu.getItem(i).setEnabled(false);
			}
		}

		return super.onPrepareOptionsMenu(inMenu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem inMenuItem) {
		showPreferenceDialog();
		return true;
	}

	//----------------------------------------------------------------------
	// 該当アクティビティのライフサイクル
	//----------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate:");

		super.onCreate(savedInstanceState);

		// Assumes the application object is a RemoteApp; any other type throws ClassCastException
		// here.
		mApplicationContext = (RemoteApp)getApplicationContext();

		setContentView(R.layout.activity_main);
		setTitle(mApplicationContext.getApplicationName());

		{
			// -----------------------------------------------------------------
			// インフォメーションボタンイベントの登録
			// -----------------------------------------------------------------
			View theView = findViewById(R.id.infoButton);
			theView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startInfoActivity();
				}
			});
		}

		// The first screen follows the current network state.
		setViewForIdle();

	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy:");

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while connecting or connected. Otherwise, clearing the questionnaire's
		// shown-once flag lets a later onResume check offer the questionnaire again.
		if (isDisableShowOtherView()) {
			Log.i(TAG, "Suppress BackPressed.");
		}
		else {
			QuestionnairesActivity.setIsViewShownOnce(false);
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume:");

		super.onResume();

		// Returning here means any launched camera activity has ended, so onPause may disconnect
		// again.
		mCameraActivityStarted = false;

		// Gate order: terms first, then the questionnaire (skipped once accepted, once shown, or
		// for the golf app), then normal start. Neither gate branch registers the listener here;
		// the terms dialog's Confirm button registers it directly.
		if (!AppPreferences.getTermsOfUseAccepted(this)) {
			showTermsOfUse();
		}
		else {
			Log.d(TAG, "AppPreferences.getQuestionnairesAccepted=" + AppPreferences.getQuestionnairesAccepted(this));
			Log.d(TAG, "QuestionnairesActivity.isViewShownOnce=" + QuestionnairesActivity.isViewShownOnce());

			if (!AppPreferences.getQuestionnairesAccepted(this)
					&& !QuestionnairesActivity.isViewShownOnce()
					&& !mApplicationContext.isGolfApp()) {
				showQuestionnaires();
			}
			else {
				setViewForIdle();

				// Listener registration and alert restoration wait mResumeDelay (2000 ms). If the
				// activity pauses sooner, onPause cancels both.
				mDelayedResume.start(new Runnable() {
					@Override
					public void run() {
						mApplicationContext.addNotificationListener(mNotificationListener);
						mApplicationContext.restoreAlertIfNeed();
					}
				},
				mResumeDelay);
			}
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause:");

		// Pending launches are cancelled before the disconnect decision, so a queued camera
		// activity cannot start after the pause.
		mCameraActivity.cancelStart();
		mDelayedResume.cancelStart();
		// With RESUME_DELAY_AFTER_DISCONNECT false, only a pause without a launched camera
		// activity disconnects. pause=true skips the view reset because the screen is leaving.
		if (!mCameraActivityStarted || RESUME_DELAY_AFTER_DISCONNECT) {
			disconnect(true, CameraService.CAUSE_CANCEL); // カメラ機能Activityが開始されていない場合
		}

		mApplicationContext.removeNotificationListener(mNotificationListener);
		mApplicationContext.dismissErrorAlert();

		// Calling stop with no timer running only logs a warning.
		mCameraConnectionTry.stop();

		// Discovery stays running across ordinary pauses and stops only when the activity
		// finishes.
		if (isFinishing()) {
			// 終了するときはmDNSも停止
			mApplicationContext.getCameraServiceDiscoverer().stop(false);
		}

		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from live view or photo receiving disconnects and shows the idle screen;
		// returning from Wi-Fi settings changes nothing here.
		switch (requestCode) {
		case ACTIVITY_LIVE_VIEW:
			disconnect(false);
			break;
		case ACTIVITY_RECEIVE_PHOTO:
			disconnect(false);
			break;
		case ACTIVITY_WIFI_SETTING:
			break;
		}
	}

	@Override
	protected void adjustToConfiguration(Configuration config) {
		super.adjustToConfiguration(config);
		setIconViewImage(config);
		setSceneLaunchButtonImage(config);
	}

	/**
	 * The agreement text is read from a raw resource as UTF-16. Cancel and "Not confirm" both
	 * finish the activity. Confirm stores acceptance, registers the listener at once instead of
	 * waiting for the delayed resume, and may open the questionnaire.
	 */
	private void showTermsOfUse() {
		if (mTermsOfUseDialog == null) {
			String message = Util.readRawTextResource(R.raw.eul_agree, "UTF-16", this);

			mTermsOfUseDialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mTermsOfUseDialog = null;
					QuestionnairesActivity.setIsViewShownOnce(false);
					finish();
				}
			})
			.setNegativeButton(LocalizedString.getString("Not confirm"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTermsOfUseDialog = null;
					QuestionnairesActivity.setIsViewShownOnce(false);
					finish();
				}
			})
			.setPositiveButton(LocalizedString.getString("Confirm"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mTermsOfUseDialog = null;
					AppPreferences.setTermsOfUseAccepted(true, MainActivity.this);
					mApplicationContext.addNotificationListener(mNotificationListener);

					if (!AppPreferences.getQuestionnairesAccepted(MainActivity.this)
							&& !QuestionnairesActivity.isViewShownOnce()
							&& !mApplicationContext.isGolfApp()) {
						showQuestionnaires();
					}
				}
			})
			.show();
		}
	}

	private void showQuestionnaires() {
		Intent theIntent = new Intent(this, QuestionnairesActivity.class);
		startActivity(theIntent);
	}

	private void disconnect(boolean pause) {
		disconnect(pause, CameraService.CAUSE_NORMAL);
	}

	/**
	 * Clears the application's live view manager, asks the connection manager to disconnect with
	 * the given cause, and forgets the service name. With pause false, the idle screen is shown
	 * again.
	 */
	private void disconnect(boolean pause, int cause) {
		Log.d(TAG, "disconnect(pause=" + pause + ", cause=" + cause + ")");

		mApplicationContext.setLiveViewManager(null);

		mApplicationContext.getCameraConnectionManager().disconnectFromCamera(cause);
		mServiceName = null;

		if (!pause) {
			setViewForIdle();
		}
	}

	/**
	 * Shows the connected state, then after ACTIVITY_TRANSITION_DELAY (1000 ms) launches by mode.
	 * For example, "push" with type t opens ReceivePhotoActivity with extra type=t. An unknown
	 * mode disconnects, shows the failed state and raises a RESULT_ILLEGAL_MODE alert.
	 */
	private void startCameraActivity(final String mode, final String type) {
		setViewForConnected();
		mCameraActivity.start(new Runnable() {
			@Override
			public void run() {
				if (mode.equals("live")) {
					startLiveView();
				}
				else if (mode.equals("push")) {
					startReceivePhoto(type);
				}
				else {
					Log.w(TAG, "\"" + mode + "\" is unknow mode.");

					mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setViewForConnectFailed();
							mApplicationContext.showErrorAlert(mode, CameraService.RESULT_ILLEGAL_MODE, MainActivity.this, null);
						}
					});
				}
			}
		},
		ACTIVITY_TRANSITION_DELAY);
	}

	private void startInfoActivity() {
		Intent intent = new Intent(this, InfoActivity.class);
		startActivity(intent);
	}

	private void startLiveView() {
		// The manager is set on the application before the activity starts; disconnect resets it
		// to null.
		mApplicationContext.setLiveViewManager(new LiveViewManager(mApplicationContext));
		startCameraActivityForResult(LiveViewActivity.class, ACTIVITY_LIVE_VIEW, null, null);
	}

	private void startReceivePhoto(final String inType) {
		startCameraActivityForResult(ReceivePhotoActivity.class, ACTIVITY_RECEIVE_PHOTO,
				"type",
				inType);
	}

	private void startCameraActivityForResult(Class<?> cls, int requestCode, String inKey, String inParam) {
		// Set before launching, so the onPause that follows keeps the connection open.
		mCameraActivityStarted = true;

		Intent intent = new Intent(this, cls);
		// The extra is added only when both key and value are non-null; live view passes two
		// nulls.
		if (inKey != null && inParam != null) {
			intent.putExtra(inKey, inParam);
		}
		startActivityForResult(intent, requestCode);
	}

	private void startWifiSetting() {
		Log.i(TAG, "startWifiSetting:");

		// WiFi設定はmDNSの停止
		mApplicationContext.getCameraServiceDiscoverer().stop(false);
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);

		boolean isFoundActivity = false;
		PackageManager thePackageManager = getPackageManager();
		if (thePackageManager != null) {
			List<ResolveInfo> theResolveInfos = thePackageManager.queryIntentActivities(intent, 0);
			if (theResolveInfos.size() > 0) {
				isFoundActivity = true;
			}
		}
		if (isFoundActivity) {
			startActivityForResult(intent, ACTIVITY_WIFI_SETTING);
		}
		else {
			new AlertDialog.Builder(this).setMessage(LocalizedString.getString("Can not show WiFi-setting panel from this application")).setNeutralButton(LocalizedString.getString("OK"), null).show();
		}
	}

	private void setViewForIdle() {
		setViewForIdle(mApplicationContext.getNetworkStateChecker().isConnected());
	}

	/**
	 * Connected: CAMERA_NOT_FOUND, a blank title " ", and the "Change camera mode" message. Not
	 * connected: NO_NETWORK and the LAN messages. Both show the message view with no progress bar
	 * and with the Wi-Fi button.
	 */
	private void setViewForIdle(boolean isConnected) {
		State state;
		String title;
		String message;
		if (isConnected) {
			state = State.CAMERA_NOT_FOUND;
			title = " ";
			message = LocalizedString.getString("Change camera mode");
		}
		else {
			state = State.NO_NETWORK;
			title = LocalizedString.getString("Can't connect to LAN");
			message = LocalizedString.getString("Connect to camera's WiFi network.");
		}

		setView(MESSAGE_VIEW, state, false, true);

		final TextView titleView = (TextView)findViewById(R.id.titleTextView);
		if (titleView != null) {
			titleView.setText(title);
		}

		final TextView messageView = (TextView)findViewById(R.id.idleMessageTextView);
		if (messageView != null) {
			messageView.setText(message);
		}
	}

	private void setViewForConnecting(String name) {
		mServiceName = name;
		setViewForConnecting(ConnectState.CONNECTING, null);
	}

	private void setViewForConnected() {
		setViewForConnecting(ConnectState.CONNECTED, null);
	}

	private void setViewForBusy(final String nameOther) {
		setViewForConnecting(ConnectState.BUSY,
				LocalizedString.getString("%@ using camera.", nameOther)
				);
	}

	private void setViewForConnectFailed() {
		setViewForConnecting(ConnectState.FAILED, null);
	}

	/**
	 * Example: BUSY gives State.NOT_CONNECTABLE, no progress bar, the title "Camera is in use",
	 * amber status, and a message naming the other user. CONNECTED gives CONNECTING_TO_CAMERA,
	 * progress shown and green status.
	 */
	private void setViewForConnecting(ConnectState state, String message) {
		Log.d(TAG, "setViewForConnecting(" + state + ", message=" + message + ")");

		boolean isConnectCompleted = state == ConnectState.CONNECTED ? true : false;
		boolean isCameraBusy = state == ConnectState.BUSY ? true : false;
		boolean isConnectFailed = state == ConnectState.FAILED ? true : false;

		State theState = (isCameraBusy || isConnectFailed ? State.NOT_CONNECTABLE : State.CONNECTING_TO_CAMERA);
		setView(DEVICE_VIEW, theState, isConnectCompleted, false);

		String title;
		if (isCameraBusy) {
			title = LocalizedString.getString("Camera is in use");
		}
		else if (isConnectFailed) {
			title = LocalizedString.getString("Fail to connect for camera");
		}
		else {
			title = LocalizedString.getString("Login to camera...");
		}
		((TextView)findViewById(R.id.titleTextView)).setText(title);

		((TextView)findViewById(R.id.deviceName)).setText(mServiceName != null ? mServiceName : LocalizedString.getString("Could not found camera"));

		((ImageView)findViewById(R.id.status)).setImageResource(isConnectCompleted ? R.drawable.status_green : R.drawable.status_amber);

		((TextView)findViewById(R.id.connectMessageTextView)).setText(message);
	}

	/**
	 * Stores state before setIconViewImage, because the icon is chosen from mState. The click
	 * listeners are set again on every call.
	 */
	private void setView(int layout, State state, boolean showProgress, boolean showSelectNetworkButton) {
		mState = state;

		invalidateOptionsMenu(); // メニュー項目の有効/無効の切り替えのために invalidateOptionsMenu を実行する

		Configuration theConfig = getResources().getConfiguration();
		setIconViewImage(theConfig);

		// プログレスバーの表示切替え
		findViewById(R.id.progressBar).setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);

		int messageViewVisibility = View.VISIBLE;
		int deviceViewVisibility = View.INVISIBLE;
		// Only DEVICE_VIEW swaps the two layouts; each of the two is shown or hidden, never both
		// visible.
		switch (layout) {
		case DEVICE_VIEW:
			messageViewVisibility = View.INVISIBLE;
			deviceViewVisibility = View.VISIBLE;
			break;
		default:
			break;
		}

		// レイアウトの表示切替え
		findViewById(R.id.messageView).setVisibility(messageViewVisibility);
		findViewById(R.id.deviceView).setVisibility(deviceViewVisibility);

		// Wi-Fi設定ボタンの表示制御
		Button theButton = (Button)findViewById(R.id.selectNetworkButton);
		if (theButton != null) {
			theButton.setVisibility(showSelectNetworkButton ? View.VISIBLE : View.INVISIBLE);
			if (showSelectNetworkButton) {
				theButton.setText(LocalizedString.getString("Select WiFi.."));
				theButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View inView) {
						startWifiSetting();
					}
				});
			}
		}

		// 撮影シーンアプリ起動ボタンの表示制御
		final View theSceneLaunchButton = findViewById(R.id.sceneLaunchButton);
		if (theSceneLaunchButton != null) {
			// The scene launch button is shown, and gets its listener, only when the preference is
			// on.
			boolean isLaunchSceneApplication = AppPreferences.getIsLaunchSceneApplication(this);
			theSceneLaunchButton.setVisibility(isLaunchSceneApplication ? View.VISIBLE : View.INVISIBLE);
			if (isLaunchSceneApplication) {
				theSceneLaunchButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View inView) {
						SceneLauncher.launchWithReferer(MainActivity.this, "casio_exr_top", null, mApplicationContext.getNetworkStateChecker());
					}
				});
			}
		}
	}

	/**
	 * Example: CONNECTING_TO_CAMERA in landscape gives connecting_yoko, spacer weight 0.15 and top
	 * margin 0. In portrait it gives connecting_tate, weight 1.0 and a margin of 20 dp converted
	 * to pixels. NOT_CONNECTABLE leaves imageResId at 0, which hides the icon.
	 */
	private void setIconViewImage(Configuration config) {
		boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

		int imageResId = 0;
		switch (mState) {
		case CAMERA_NOT_FOUND:
		case NO_NETWORK:
			imageResId = mApplicationContext.isGolfApp() ? R.drawable.app_golf_top_logo : R.drawable.app_top_logo;
			break;
		case CONNECTING_TO_CAMERA:
			imageResId = isLandscape ? R.drawable.connecting_yoko : R.drawable.connecting_tate;
			break;
		case NOT_CONNECTABLE:
			imageResId = 0;
			break;
		}

		// アイコンの上のSpacerの比率
		final View theTopSpacer = findViewById(R.id.iconTopSpacer);
		if (theTopSpacer != null) {
			ViewGroup.LayoutParams theLayoutParams = theTopSpacer.getLayoutParams();
			if (theLayoutParams instanceof LinearLayout.LayoutParams) {
				LinearLayout.LayoutParams theLinearLayoutParams = (LinearLayout.LayoutParams)theLayoutParams;
				theLinearLayoutParams.weight = isLandscape ? 0.15f : 1.0f;
			}
		}

		ImageView iconView = (ImageView)findViewById(R.id.icon);
		if (iconView != null) {
			// アイコンの上マージン
			ViewGroup.LayoutParams theLayoutParam = iconView.getLayoutParams();
			if (theLayoutParam instanceof ViewGroup.MarginLayoutParams) {
				final int theMargin = (isLandscape) ? 0 // 横画面の場合のマージン
						: (int) Util.dipToPix(20, this); // 縦画面用のマージン
				((ViewGroup.MarginLayoutParams) theLayoutParam).topMargin = theMargin;
				iconView.setLayoutParams(theLayoutParam);
			}

			// 画像設定
			int visibility;
			if (imageResId == 0) {
				visibility = View.INVISIBLE;
			}
			else {
				iconView.setImageResource(imageResId);
				visibility = View.VISIBLE;
			}
			iconView.setVisibility(visibility);
		}

	}

	private void setSceneLaunchButtonImage(Configuration config) {
		boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// The image is chosen by orientation alone and is set even while the button is hidden.
		int imageResId = isLandscape ? R.drawable.scene_yoko : R.drawable.scene_tate;

		ImageView theImageView = (ImageView)findViewById(R.id.sceneLaunchButton);
		if (theImageView != null) {
			theImageView.setImageResource(imageResId);
		}
	}

	private void showPreferenceDialog() {
		Intent theIntent = new Intent(this, SettingsActivity.class);
		startActivity(theIntent);
	}

	/**
	 * True while the State is CONNECTING_TO_CAMERA, which also covers the connected screen, or
	 * while the manager reports a connection. Both the menu and the back key use it.
	 */
	private boolean isDisableShowOtherView() {
		CameraConnectionManager theCameraConnectionManager = mApplicationContext.getCameraConnectionManager();
		return (mState == State.CONNECTING_TO_CAMERA
			|| (theCameraConnectionManager != null && theCameraConnectionManager.isConnected()));
	}

	//----------------------------------------------------------------------
	// 定数定義
	//----------------------------------------------------------------------

	// 各アクティビティリクエストコードはそれぞれ異なる定義にする
	private static final int ACTIVITY_LIVE_VIEW = 1;
	/**
	 * onActivityResult tells launched activities apart by these codes: live view and photo
	 * receiving disconnect on return, and Wi-Fi settings does nothing.
	 */
	private static final int ACTIVITY_RECEIVE_PHOTO = 2;
	private static final int ACTIVITY_WIFI_SETTING = 3;

	/**
	 * Used by startCameraActivity as the wait between showing the connected state and launching
	 * the camera activity.
	 */
	private static final int ACTIVITY_TRANSITION_DELAY = 1000; // アクティビティ遷移遅延
}

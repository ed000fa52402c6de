/*
 * Runs the app's top screen. It waits for a network and a camera service, keeps trying to log in
 * to a found camera, and then opens a live-view or photo-receive screen. A notification listener
 * on the application object gets network and service events and posts view changes through
 * runOnUiThread. CameraConnectionTry calls connectToCamera on a Timer every three seconds until it
 * succeeds or is stopped; on success the next activity opens after one second. The mState field is
 * written only by setView; it picks the icon and decides whether the menu and Back are blocked.
 * The listener is added on resume, once the terms and questionnaire are handled, and removed on
 * pause.
 */
package jp.co.dradania.EXILIMRemote;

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

public class MainActivity extends ActivityWithLogo {

    /**
     * Const
     */
    private static final String TAG = "MainActivity";

    private static final boolean ENABLE_RESET_SETTINGS = false;
    private static final boolean USE_ERROR_STATUS = true;

    private static final int MESSAGE_VIEW = 0;
    private static final int DEVICE_VIEW = 1;

    private static final int ACTIVITY_LIVE_VIEW = 1;
    private static final int ACTIVITY_RECEIVE_PHOTO = 2;
    private static final int ACTIVITY_WIFI_SETTING = 3;

    private static final boolean RESUME_DELAY_AFTER_DISCONNECT = false;
    
    /**
     * Copied into mResumeDelay below; the shown code never changes that field, so listener
     * registration on resume always waits 2000 ms.
     */
    private static final int RESUME_DELAY = 2000;   // [msec]

    /**
     * Delay before the notification listener is registered on resume.
     */
    private int mResumeDelay = RESUME_DELAY;

    /**
     * Period between repeated connect attempts; the first attempt is scheduled with delay 0, so it
     * runs at once.
     */
    private static final int TRY_CONNECTION_INTERVAL = 3000; // [msec]
    /**
     * Time between showing the connected view and opening the camera activity, so the green status
     * is on screen for about a second before the switch.
     */
    private static final int ACTIVITY_TRANSITION_DELAY = 1000; // [msec]

    /**
     * DelayedTasks.
     */
    private Util.DelayedTask mCameraActivity = new Util.DelayedTask();
    /**
     * onPause calls cancelStart on both tasks, so a pending activity launch or listener
     * registration is withdrawn when the screen leaves the foreground.
     */
    private Util.DelayedTask mDelayedResume = new Util.DelayedTask();

    /**
     * Variables.
     */
    private CameraConnectionTry mCameraConnectionTry = new CameraConnectionTry();
    /**
     * Set by casting getApplicationContext in onCreate; it gives access to the discoverer,
     * connection manager, network checker and error alerts.
     */
    private RemoteApp mApplicationContext;
    /**
     * Set when a service is found and cleared by disconnect; while null, the device name label
     * shows the "Could not found camera" text instead.
     */
    private String mServiceName;
    /**
     * Set just before the live-view or receive-photo activity opens and reset on each resume;
     * while true, onPause skips disconnect, so the child activity keeps the open connection.
     */
    private boolean mCameraActivityStarted;
    private int mDevView;
    /**
     * Non-null only while the terms dialog exists, which stops a second dialog being built; every
     * button and the cancel path set it back to null.
     */
    private Dialog mTermsOfUseDialog;

    /**
     * Notification listener.
     */
    private RemoteApp.NotificationListener mNotificationListener = new RemoteApp.NotificationListener() {
        // Allows only one error alert at a time; the Runnable passed to showErrorAlert clears it
        // when that alert is done.
        private boolean mErrorOccured;

        @Override
        public void onNetworkConnected() {
            Log.i(TAG, "onNetworkConnected:");
            // Discovery starts when the network comes up; the idle view then reads the network as
            // connected and shows the CAMERA_NOT_FOUND state.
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
            // The retry timer is stopped before discovery, so no further connect attempts are
            // scheduled against the lost network.
            mCameraConnectionTry.stop();
            mApplicationContext.getCameraServiceDiscoverer().stop(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setViewForIdle asks the network checker itself, so the view follows whatever
                    // state the checker reports at that moment.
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
                    // The name is stored before the retries start, so the device view shows it;
                    // start does nothing if a timer is already running, so the first camera's
                    // address and port stay in use.
                    setViewForConnecting(name);
                    mCameraConnectionTry.start(name, address, port, inInfo);
                }
            });
        }

        @Override
        public void onServiceLost() {
            Log.i(TAG, "onServiceLost:");
            // Retries stop and the view returns to idle, even if a busy or failed message was on
            // screen.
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
            // Only the temperature and illegal-camera results raise an alert; every other result
            // is only logged. Only the illegal-camera result also stops the retry timer, so
            // retries go on after a temperature error.
            if ((result == CameraService.RESULT_FAIL_TEMPERATURE) || (result == CameraService.RESULT_ILLEGAL_CAMERA)) {
                if (result == CameraService.RESULT_ILLEGAL_CAMERA) {
                    mCameraConnectionTry.stop();
                }
                if (!mErrorOccured) {
                    mErrorOccured = true;
                    mApplicationContext.showErrorAlert(command, result, MainActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            mErrorOccured = false;
                        }
                    });
                }
            }
        }
    };

    private State mState = State.NO_NETWORK;

    /**
     * Override method.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
        // Adds a single item; onOptionsItemSelected ignores which item was chosen and always opens
        // the settings screen.
        inMenu.add(LocalizedString.getString("Setting"));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu inMenu) {
        // Every item is disabled while connecting or while a connection exists; setView calls
        // invalidateOptionsMenu, so this check runs again after each state change.
        if (isDisableShowOtherView()) {
            for (int theIndex = 0; theIndex < inMenu.size(); theIndex++) {
                MenuItem theMenuItem = inMenu.getItem(theIndex);
                theMenuItem.setEnabled(false);
            }
        }
        return super.onPrepareOptionsMenu(inMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inMenuItem) {
        showPreferenceDialog();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate:");
        super.onCreate(savedInstanceState);
        mApplicationContext = (RemoteApp) this.getApplicationContext();
        setContentView(R.layout.activity_main);

        View theInfoButton = findViewById(R.id.infoButton);
        theInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View inView) {
                startInfoActivity();
            }
        });
        // Sets the first view from the network state, before any notification listener is
        // registered.
        setViewForIdle();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy:");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored under the same condition that disables the menu. Otherwise the static
        // shown-once flag is cleared, so a later launch in the same process can show the
        // questionnaire again.
        if (isDisableShowOtherView()) {
            Log.i(TAG, "Suppress BackPressed.");
        } else {
            QuestionnairesActivity.setIsViewShownOnce(false);
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume:");
        super.onResume();
        // Cleared on every resume, so after returning from a camera activity the next onPause
        // disconnects as usual.
        mCameraActivityStarted = false;
        // Order matters: terms first, then the questionnaire, and only then the idle view and
        // listener registration. While the terms are pending this path adds no listener; the
        // Confirm button adds it directly.
        if (!AppPreferences.getTermsOfUseAccepted(this)) {
            showTermsOfUse();
        } else {
            Log.d(TAG, "AppPreferences.getQuestionnairesAccepted=" + AppPreferences.getQuestionnairesAccepted(this));
            Log.d(TAG, "QuestionnairesActivity.isViewShownOnce=" + QuestionnairesActivity.isViewShownOnce());
            // Opens the questionnaire while it is neither accepted nor shown; onResume runs again
            // when that activity returns.
            if (!AppPreferences.getQuestionnairesAccepted(this) && !QuestionnairesActivity.isViewShownOnce()) {
                showQuestionnaires();
            } else {
                setViewForIdle();

                // Registers the listener and restores any pending alert after mResumeDelay (2000
                // ms); a pause within that time cancels it through cancelStart.
                mDelayedResume.start(new Runnable() {
                    @Override
                    public void run() {
                        mApplicationContext.addNotificationListener(mNotificationListener);
                        mApplicationContext.restoreAlertIfNeed();
                    }
                }, mResumeDelay);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause:");
        // Pending launches are withdrawn first, so a delayed camera activity cannot open after
        // this pause.
        mCameraActivity.cancelStart();
        mDelayedResume.cancelStart();
        if (!mCameraActivityStarted) {
            // inIsPop true keeps the view as it is, since the screen is leaving; 1 is passed as
            // the disconnect reason.
            disconnect(true, 1);
        }
        mApplicationContext.removeNotificationListener(mNotificationListener);
        mApplicationContext.dismissErrorAlert();
        mCameraConnectionTry.stop();
        // Discovery is stopped only when the activity is finishing; on a plain pause it is left
        // running.
        if (isFinishing()) {
            mApplicationContext.getCameraServiceDiscoverer().stop(false);
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from live view or photo receive always drops the connection with reason 0
        // and resets the view to idle; resultCode and data are ignored. The Wi-Fi settings result
        // falls to default and does nothing.
        switch (requestCode) {
        case ACTIVITY_LIVE_VIEW:
            disconnect(false);
            break;
        case ACTIVITY_RECEIVE_PHOTO:
            disconnect(false);
            break;
        default:
        }
    }

    @Override
    protected void adjustToConfiguration(Configuration config) {
        // After a configuration change, the icon and the scene button get their portrait or
        // landscape images again.
        super.adjustToConfiguration(config);
        setIconViewImage(config);
        setSceneLaunchButtonImage(config);
    }

    /**
     * Private method.
     */
    private void showTermsOfUse() {
        if (mTermsOfUseDialog == null) {
            // The agreement text is read from a raw resource decoded as UTF-16.
            String theMessage = Util.readRawTextResource(R.raw.eul_agree, "UTF-16", this);
            mTermsOfUseDialog = new AlertDialog.Builder(this).setMessage(theMessage)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface inDialog) {
                            // Cancelling the dialog, for example with Back, acts like declining
                            // it: the flag is cleared and the activity finishes.
                            mTermsOfUseDialog = null;
                            QuestionnairesActivity.setIsViewShownOnce(false);
                            finish();
                        }
                    }).setNegativeButton(LocalizedString.getString("Not confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inDialog, int inWhich) {
                            mTermsOfUseDialog = null;
                            QuestionnairesActivity.setIsViewShownOnce(false);
                            finish();
                        }
                    }).setPositiveButton(LocalizedString.getString("Confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inDialog, int inWhich) {
                            mTermsOfUseDialog = null;
                            // Acceptance is saved and the listener is added at once, because
                            // onResume skipped the delayed registration while the terms were
                            // unaccepted.
                            AppPreferences.setTermsOfUseAccepted(true, MainActivity.this);
                            mApplicationContext.addNotificationListener(mNotificationListener);
                            if (!AppPreferences.getQuestionnairesAccepted(MainActivity.this) && !QuestionnairesActivity.isViewShownOnce()) {
                                showQuestionnaires();
                            }
                        }
                    }).show();
        }
    }

    private void showQuestionnaires() {
        Intent theIntent = new Intent(this, QuestionnairesActivity.class);
        startActivity(theIntent);
    }

    private void disconnect(boolean inIsPop) {
        // Disconnects with reason 0.
        disconnect(inIsPop, 0);
    }
    private void disconnect(boolean inIsPop, int inReason) {
        Log.d(TAG, "disconnect(pause=" + inIsPop + ", cause=" + inReason + ")");
        // The live view manager is cleared before the connection is dropped.
        mApplicationContext.setLiveViewManager(null);
        mApplicationContext.getCameraConnectionManager().disconnectFromCamera(inReason);
        mServiceName = null;
        // Callers pass true from onPause and false after a camera activity returns; only the
        // latter resets the screen to idle.
        if (!inIsPop) {
            setViewForIdle();
        }
    }

    private void startCameraActivity(final String mode, final String type) {
        // The connected view, with green status and progress bar, appears at once; the chosen
        // activity opens ACTIVITY_TRANSITION_DELAY (1000 ms) later.
        setViewForConnected();
        mCameraActivity.start(new Runnable() {
            @Override
            public void run() {
                // mode comes from the connect result and must be non-null, since equals is called
                // on it. "live" opens live view, "push" opens photo receive with type, and any
                // other value disconnects and shows RESULT_ILLEGAL_MODE with the failed view.
                if (mode.equals("live")) {
                    startLiveView();
                } else if (mode.equals("push")) {
                    startReceivePhoto(type);
                } else {
                    // Unknown mode.
                    Log.w(TAG, "\"" + mode + "\" is unknow mode.");
                    mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
                    // View changes and the alert are posted with runOnUiThread, as the other
                    // callbacks in this class do.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setViewForConnectFailed();
                            mApplicationContext.showErrorAlert(mode, CameraService.RESULT_ILLEGAL_MODE, MainActivity.this, null);
                        }
                    });
                }
            }
        }, ACTIVITY_TRANSITION_DELAY);
    }

    private void startInfoActivity() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    private void startLiveView() {
        // A new LiveViewManager is set on the application object before the activity opens;
        // disconnect sets it back to null.
        mApplicationContext.setLiveViewManager(new LiveViewManager(mApplicationContext));
        startCameraActivityForResult(LiveViewActivity.class, ACTIVITY_LIVE_VIEW, null, null);
    }

    private void startReceivePhoto(String inType) {
        startCameraActivityForResult(ReceivePhotoActivity.class, ACTIVITY_RECEIVE_PHOTO, "type", inType);
    }

    private void startCameraActivityForResult(final Class<?> cls, int requestCode, final String inKey,
            final String inParam) {
        // Set before the launch, so the onPause that follows skips disconnect.
        mCameraActivityStarted = true;
        Intent intent = new Intent(this, cls);
        // The extra is added only when both key and value are non-null; live view passes null for
        // both, and a null type from the camera adds nothing.
        if ((inKey != null) && (inParam != null)) {
            intent.putExtra(inKey, inParam);
        }
        startActivityForResult(intent, requestCode);
    }

    private void startWifiSetting() {
        Log.i(TAG, "startWifiSetting:");
        // Discovery stops before leaving for settings; onNetworkConnected starts it again when a
        // network comes up.
        mApplicationContext.getCameraServiceDiscoverer().stop(false);
        Intent theIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        boolean isFoundActivity = false;
        PackageManager thePackageManager = getPackageManager();
        if (thePackageManager != null) {
            // Checks that some activity handles the Wi-Fi settings action; if none does, a dialog
            // is shown instead of launching.
            List<ResolveInfo> theResolveInfos = thePackageManager.queryIntentActivities(theIntent, 0);
            if (theResolveInfos.size() > 0) {
                isFoundActivity = true;
            }
        }
        if (isFoundActivity) {
            startActivityForResult(theIntent, ACTIVITY_WIFI_SETTING);
        } else {
            new AlertDialog.Builder(this).setMessage(LocalizedString.getString("Can not show WiFi-setting panel from this application")).setNeutralButton(LocalizedString.getString("OK"), null).show();
        }
    }

    private void setViewForIdle() {
        setViewForIdle(mApplicationContext.getNetworkStateChecker().isConnected());
    }

    private void setViewForIdle(boolean inIsNetworkConnected) {
        State theState;
        String theTitleText;
        String theMessageText;
        // Network up but no camera gives CAMERA_NOT_FOUND with a blank title; no network gives
        // NO_NETWORK. Both use the message panel with no progress bar and the Wi-Fi button shown.
        if (inIsNetworkConnected) {
            theState = State.CAMERA_NOT_FOUND;
            theTitleText = " ";
            theMessageText = LocalizedString.getString("Change camera mode");
        } else {
            theState = State.NO_NETWORK;
            theTitleText = LocalizedString.getString("Can't connect to LAN");
            theMessageText = LocalizedString.getString("Connect to camera's WiFi network.");
        }
        // setView runs first, so state, icon and button visibility are updated before the texts;
        // both text views are null-checked.
        setView(MESSAGE_VIEW, theState, false, true);
        TextView theTitleTextView = (TextView) findViewById(R.id.titleTextView);
        if (theTitleTextView != null) {
            theTitleTextView.setText(theTitleText);
        }
        TextView theMessageTextView = (TextView) findViewById(R.id.idleMessageTextView);
        if (theMessageTextView != null) {
            theMessageTextView.setText(theMessageText);
        }
    }

    private void setViewForConnecting(String name) {
        // Stores the name shown in the device panel; the other setViewFor variants reuse whatever
        // name is stored.
        mServiceName = name;
        setViewForConnecting(ConnectState.CONNECTING, null);
    }

    private void setViewForConnected() {
        setViewForConnecting(ConnectState.CONNECTED, null);
    }

    private void setViewForBusy(String inNameOther) {
        // LocalizedString puts the other user's name in place of the %@ placeholder.
        setViewForConnecting(ConnectState.BUSY, LocalizedString.getString("%@ using camera.", new Object[]{inNameOther}));
    }

    private void setViewForConnectFailed() {
        setViewForConnecting(ConnectState.FAILED, null);
    }

    private void setViewForConnecting(ConnectState inState, String inMessage) {
        // CONNECTING and CONNECTED map to CONNECTING_TO_CAMERA, with the progress bar shown only
        // for CONNECTED; BUSY and FAILED map to NOT_CONNECTABLE, which hides the icon. Status is
        // green only when CONNECTED and amber otherwise, and a null message clears the message
        // text.
        boolean isConnectedState = inState == ConnectState.CONNECTED;
        boolean isBusyState = inState == ConnectState.BUSY;
        boolean isFailedState = inState == ConnectState.FAILED;
        setView(DEVICE_VIEW, isBusyState || isFailedState ? State.NOT_CONNECTABLE : State.CONNECTING_TO_CAMERA,
                isConnectedState, false);
        String theTitleText;
        if (isBusyState) {
            theTitleText = LocalizedString.getString("Camera is in use");
        } else if (isFailedState) {
            theTitleText = LocalizedString.getString("Fail to connect for camera");
        } else {
            theTitleText = LocalizedString.getString("Login to camera...");
        }
        ((TextView) findViewById(R.id.titleTextView)).setText(theTitleText);
        ((TextView) findViewById(R.id.deviceName)).setText(mServiceName != null ? mServiceName : LocalizedString
                .getString("Could not found camera"));
        ((ImageView) findViewById(R.id.status)).setImageResource(isConnectedState ? R.drawable.status_green
                : R.drawable.status_amber);
        ((TextView) findViewById(R.id.connectMessageTextView)).setText(inMessage);
    }

    private void setView(int inDevView, State inState, boolean inIsShowProgressBar, boolean inIsShowSelectNetworkButton) {
        // The only write to mState; invalidateOptionsMenu makes onPrepareOptionsMenu apply the new
        // state to the menu.
        mState = inState;
        invalidateOptionsMenu();
        Configuration theConfig = getResources().getConfiguration();
        setIconViewImage(theConfig);
        findViewById(R.id.progressBar).setVisibility(inIsShowProgressBar ? View.VISIBLE : View.INVISIBLE);
        int theMessageVisibility;
        int theDevVisibility;
        // DEVICE_VIEW shows the device panel; any other value, such as MESSAGE_VIEW, shows the
        // message panel.
        switch (inDevView) {
        case DEVICE_VIEW:
            theMessageVisibility = View.INVISIBLE;
            theDevVisibility = View.VISIBLE;
            break;
        default:
            theMessageVisibility = View.VISIBLE;
            theDevVisibility = View.INVISIBLE;
            break;
        }
        findViewById(R.id.messageView).setVisibility(theMessageVisibility);
        findViewById(R.id.deviceView).setVisibility(theDevVisibility);

        Button theButton = (Button) findViewById(R.id.selectNetworkButton);
        if (theButton != null) {
            theButton.setVisibility(inIsShowSelectNetworkButton ? View.VISIBLE : View.INVISIBLE);
            if (inIsShowSelectNetworkButton) {
                theButton.setText(LocalizedString.getString("Select WiFi.."));
                // A new click listener replaces the old one each time the button is shown.
                theButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View inView) {
                        startWifiSetting();
                    }
                });
            }
        }

        View theSceneLaunchButton = findViewById(R.id.sceneLaunchButton);
        if (theSceneLaunchButton != null) {
            // The preference is read on every setView, so a change in settings takes effect at the
            // next state change.
            boolean theIsLaunchSceneApplication = AppPreferences.getIsLaunchSceneApplication(this);
            theSceneLaunchButton.setVisibility(theIsLaunchSceneApplication ? View.VISIBLE : View.INVISIBLE);
            if (theIsLaunchSceneApplication) {
                theSceneLaunchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View inView) {
                        SceneLauncher.launchWithReferer(MainActivity.this, "casio_exr_top", null,
                                mApplicationContext.getNetworkStateChecker());
                    }
                });
            }
        }
    }

    private void setIconViewImage(Configuration inConfig) {
        boolean theIsLandscape = inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // 0 means no image: NOT_CONNECTABLE leaves it at 0 and the icon is hidden. For example,
        // CONNECTING_TO_CAMERA in landscape picks the landscape connecting image, spacer weight
        // 0.15 and top margin 0.
        int theImageRes = 0;
        int theVisibility;
        switch (mState) {
        case NO_NETWORK:
            theImageRes = R.drawable.app_top_logo;
            break;
        case CAMERA_NOT_FOUND:
            theImageRes = R.drawable.app_top_logo;
            break;
        case CONNECTING_TO_CAMERA:
            theImageRes = theIsLandscape ? R.drawable.connecting_yoko : R.drawable.connecting_tate;
            break;
        case NOT_CONNECTABLE:
            break;
        }

        View theTopSpacer = findViewById(R.id.iconTopSpacer);
        if (theTopSpacer != null) {
            ViewGroup.LayoutParams theLayoutParams = theTopSpacer.getLayoutParams();
            if (theLayoutParams instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams theLinearLayoutParams = (LinearLayout.LayoutParams) theLayoutParams;
                // Landscape gives the top spacer a weight of 0.15 instead of 1.0, so the icon sits
                // higher.
                theLinearLayoutParams.weight = theIsLandscape ? 0.15f : 1.0f;
            }
        }

        ImageView theIconView = (ImageView) findViewById(R.id.icon);
        if (theIconView != null) {
            ViewGroup.LayoutParams layoutParam = theIconView.getLayoutParams();
            if (layoutParam instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParam = (ViewGroup.MarginLayoutParams) layoutParam;
                // In portrait the icon gets a top margin of 20 dp converted to pixels; in
                // landscape it gets none.
                marginLayoutParam.topMargin = theIsLandscape ? 0 : (int) Util.dipToPix(20.0f, this);
                theIconView.setLayoutParams(marginLayoutParam);
            }
            if (theImageRes == 0) {
                theVisibility = View.INVISIBLE;
            } else {
                theIconView.setImageResource(theImageRes);
                theVisibility = View.VISIBLE;
            }
            theIconView.setVisibility(theVisibility);
        }
    }

    private void setSceneLaunchButtonImage(Configuration inConfig) {
        boolean theIsLandscape = inConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only the orientation decides which drawable the scene button gets; the state does not.
        int theResId = theIsLandscape ? R.drawable.scene_yoko : R.drawable.scene_tate;
        ImageView theImageView = (ImageView) findViewById(R.id.sceneLaunchButton);
        if (theImageView != null) {
            theImageView.setImageResource(theResId);
        }
    }

    private void showPreferenceDialog() {
        Intent theIntent = new Intent(this, SettingsActivity.class);
        startActivity(theIntent);
    }

    private boolean isDisableShowOtherView() {
        CameraConnectionManager theCameraConnectionManager = mApplicationContext.getCameraConnectionManager();
        // True while in CONNECTING_TO_CAMERA or while the connection manager reports a connection;
        // a null manager counts as not connected.
        return ((mState == State.CONNECTING_TO_CAMERA) || ((theCameraConnectionManager != null) && (theCameraConnectionManager
                .isConnected())));
    }

    /**
     * Inner class.
     */
    private class CameraConnectionTry {

        /**
         * Null while no retries run; start and stop are synchronized because stop is called from
         * listener callbacks, from onPause and from onConnected on the timer thread.
         */
        private Timer mTimer;

        public synchronized void start(final String name, final String address, final int port, final HashMap<String, String> inInfo) {
            // A timer that is still running keeps its retries; a second start is ignored.
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread, for example at 0, 3000 and 6000 ms, until stop
                        // cancels it.
                        tryConnect(name, address, port, inInfo);
                    }
                }, 0, TRY_CONNECTION_INTERVAL);
            }
        }

        public synchronized void stop() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        private void tryConnect(final String name, final String address, final int port, final HashMap<String, String> inInfo) {
            // Each tick starts a new connectToCamera. BUSY shows the busy view and retries go on,
            // OK stops the timer and opens the camera activity, and any other result shows the
            // failed view while retries continue.
            mApplicationContext.getCameraConnectionManager().connectToCamera(name, address, port, inInfo,
                    new CameraConnectionManager.ConnectCallback() {
                        @Override
                        public void onResult(String mode, String type, int result) {
                            switch (result) {
                            case CameraService.RESULT_BUSY:
                                onBusy(mode);
                                break;
                            case CameraService.RESULT_OK:
                                onConnected(mode, type);
                                break;
                            default:
                                onFail(result);
                                break;
                            }
                        }
                    });
        }

        private void onConnected(final String mode, final String type) {
            // Stops first, so no more attempts start once a connection is made.
            stop();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                    startCameraActivity(mode, type);
                }
            });
        }

        private void onBusy(final String inNameOther) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewForBusy(inNameOther);
                }
            });
        }

        private void onFail(int result) {
            // A failure is shown only while the network is up; when it is down, the network
            // listener shows the idle view instead.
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

    /**
     * Used only to pick the variant in setViewForConnecting; it is never stored.
     */
    enum ConnectState {
        CONNECTING, CONNECTED, BUSY, FAILED,
    }

    /**
     * Stored in mState; it picks the icon and blocks the menu and Back in CONNECTING_TO_CAMERA.
     */
    private enum State {
        NO_NETWORK, CAMERA_NOT_FOUND, CONNECTING_TO_CAMERA, NOT_CONNECTABLE,
    }
}

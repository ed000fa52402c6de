/*
 * Base activity that ties its lifecycle to the app's camera connection, notification listener and
 * image download handler. On resume it registers the listener given through
 * setNotificationListener and reattaches a running download. On pause it reverses both, and it
 * finishes and disconnects from the camera when no download is running. Errors reported to the
 * listener either keep the connection and allow another alert later, or cancel the download,
 * disconnect and finish the activity.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * A base class of an activity which shows something about the camera.
 */
public abstract class CameraActivity extends Activity {

    /** If true, an image download is told about the error instead of being canceled. **/
    private static boolean GIVE_PRIORITY_ERROR_ALERT = false;

    private static final String TAG = "CameraActivity";

    protected RemoteApp             mApplicationContext;
    /**
     * True from the start of onPause until the end of onResume.
     */
    protected boolean               mPaused;
    protected boolean               mPreventFinishOnPause;
    /**
     * When true, a network disconnect stops discovery but leaves the activity open.
     */
    protected boolean               mIgnoreNetworkDisconnected;
    protected boolean               mSetFinishOnImageDownloadDoneOnBackPressed;

    private RemoteApp.NotificationListener mNotificationListener;


    public CameraActivity() {
    }


    @Override
    public void finish() {
        Log.i(TAG, "finish:");
        super.finish();
    }


    @Override
    public void onBackPressed() {
        // While a download is running, back cancels it instead of leaving; only without a handler
        // does the default back behavior run.
        ImageDownloader.Handler<?> h = mApplicationContext.getImageDownloadHandler();
        if (h != null) {
            h.cancel(true, mSetFinishOnImageDownloadDoneOnBackPressed);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void finalize() throws Throwable {
        Log.i(TAG, "finalize:");
        ImageDownloader.Handler<?> h = mApplicationContext.getImageDownloadHandler();
        if (h != null) {
            h.unsetActivity(this);
        }
        super.finalize();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate:");
        super.onCreate(savedInstanceState);

        // Every other method reads this field, so the application object must be a RemoteApp and
        // onCreate must run first.
        mApplicationContext = (RemoteApp)getApplicationContext();
    }


    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy:");
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        Log.i(TAG, "onResume:");
        super.onResume();

        mApplicationContext.addNotificationListener(mNotificationListener);

        ImageDownloader.Handler<?> h = mApplicationContext.getImageDownloadHandler();
        if (h != null) {
            h.resumeActivity(this);
        }

        mPaused = false;
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause:");
        mPaused = true;

        ImageDownloader.Handler<?> h = mApplicationContext.getImageDownloadHandler();
        if (h != null) {
            h.pauseActivity(this);
        }

        mApplicationContext.removeNotificationListener(mNotificationListener);

        mApplicationContext.dismissErrorAlert();

        super.onPause();

        // With no download running, leaving the foreground ends the activity unless a subclass set
        // mPreventFinishOnPause; a running download keeps it alive.
        if ((h == null) && !mPreventFinishOnPause && !isFinishing()) {
            finish();
        }

        // When finishing, the handler is detached and the camera disconnected, so only a paused,
        // unfinished activity keeps the connection.
        if (isFinishing()) {
            if (h != null) {
                h.unsetActivity(this);
            }
            disconnect();
        }
    }

    protected void disconnect() {
        mApplicationContext.getCameraConnectionManager().disconnectFromCamera();
    }

    protected void setNotificationListener(NotificationListener nl) {
        mNotificationListener = nl;
    }



    //// NotificationListener
    protected class NotificationListener extends RemoteApp.NotificationListener {
        /**
         * Set by a non-disconnecting error and cleared by that error's alert Runnable, so one such
         * alert shows at a time.
         */
        private boolean mReceiveLiveErrorOccured;
        /**
         * Never cleared, so after the first disconnecting error, later ones from this listener are
         * ignored.
         */
        private boolean mErrorOccured;


        @Override
        public void onNetworkDisconnected() {
            Log.i(TAG, "onNetworkDisconnected");  // DEBUG
            mApplicationContext.getCameraServiceDiscoverer().stop(false);
            if (!mIgnoreNetworkDisconnected) {
                finish();
            }
        }

        @Override
        public void onError(String command, int result) {
            Log.d(TAG, "onError(" + command + ", " + result + ")");

            if (!isFinishing()) {
                // A "receiveLive" command, or a memory-full, DCIM-overflow or flash-failure result
                // from any command, keeps the connection; for example ("connect",
                // RESULT_OTHER_ERROR) disconnects.
                boolean disconnect = !(command.equals("receiveLive") ||
                                       (result == CameraService.RESULT_MEMORY_FULL) ||
                                       (result == CameraService.RESULT_DCIM_FOLDER_OVERFLOW) ||
                                       (result == CameraService.RESULT_FAIL_FLASH));
                if (!disconnect) {
                    if (mReceiveLiveErrorOccured) {
                        return; // ignore second and subsequent error in an activity
                    }
                    mReceiveLiveErrorOccured = true;
                } else {
                    if (mErrorOccured) {
                        return; // ignore second and subsequent error in an activity
                    }
                    mErrorOccured = true;

                    ImageDownloader.Handler<?> h = mApplicationContext.getImageDownloadHandler();
                    if (h != null) {
                        // GIVE_PRIORITY_ERROR_ALERT is false in this class, so the download is
                        // cancelled without finishing the activity.
                        if (GIVE_PRIORITY_ERROR_ALERT) {
                            h.errorOccured();
                        } else {
                            h.cancel(false, false);
                        }
                    }

                    disconnect();
                    // Dismissing any alert already shown lets this error's alert take its place.
                    mApplicationContext.dismissErrorAlert(); // give priority to this error

                    if (GIVE_PRIORITY_ERROR_ALERT) {
                        // ignore onNetworkDisconnected called by disconnect() above.
                        mIgnoreNetworkDisconnected = true;
                    }
                }

                // The anonymous Runnable can read only final locals, so the flag is copied.
                final boolean disconnectCopy = disconnect;
                mApplicationContext.showErrorAlert(command, result, CameraActivity.this,
                                                   new Runnable() {
                                                       public void run() {
                                                           // Clearing the flag lets the next live-view error
                                                           // raise a new alert; a disconnecting error ends the
                                                           // activity instead.
                                                           if (!disconnectCopy) {
                                                               mReceiveLiveErrorOccured = false;
                                                           } else {
                                                               finish();
                                                           }
                                                       }
                                                   });
            }
        }
    }
}

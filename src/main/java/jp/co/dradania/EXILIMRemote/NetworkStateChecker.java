package jp.co.dradania.EXILIMRemote;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Network connection state observer. Call start() to start observing, and call
 * stop() to stop observing. Method onConnectionChanged() is called when
 * network connection state is changed.
 * 
 */
abstract public class NetworkStateChecker {

    private static final String TAG           = "NetworkStateChecker";
    private static final int    CHECK_INTERVAL = 1000;

    private Context             mContext;
    private boolean             mIsWifiOnly;
    private Timer               mTimer;
    private volatile boolean    mConnected     = false;

    public NetworkStateChecker(Context context) {
        // Holds the application context, so the checker never keeps an activity alive. Only Wi-Fi
        // is ever checked.
        mContext = context.getApplicationContext();
        mIsWifiOnly = true;
    }

    /**
     * Start observing state.
     */
    public void start() {
        // Calling start while the checker is already running does nothing. The first check runs at
        // once and then every second on the Timer's own thread, so onConnectionChanged is not
        // called on the UI thread from here.
        if (mTimer == null) {
            Log.i(TAG, "start:");
            try {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        check();
                    }
                }, 0, CHECK_INTERVAL);
            } catch (Exception ex) {
                Log.e(TAG, "Timer.schedule failed. " + ex);
            }
        }
    }

    /**
     * Stop observing state.
     */
    public synchronized void stop() {
        Log.i(TAG, "stop:");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Reset so that after the next start a network that is already up is reported as a change.
        mConnected = false;
    }

    /**
     * Check connection state.
     */
    public synchronized void check() {
        boolean connected = Util.getNetworkConnected(mContext, mIsWifiOnly);
        // The callback fires only on transitions, not on every tick.
        if (connected != mConnected) {
            mConnected = connected;
            onConnectionChanged(connected);
        }
    }

    /**
     * 
     * @return network connected or not
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Override this method to get notified of state changes.
     * 
     * @param connected
     *            new state
     */
    abstract protected void onConnectionChanged(boolean connected);
}

/*
 * Polls the connection state once per second on a Timer thread, starting at once, and calls the
 * subclass's onConnectionChanged only when the result differs from the last one. start does
 * nothing while a timer exists, and stop cancels the timer and forgets the state. check and stop
 * share the object's lock, and the callback runs on the timer thread while that lock is held.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ネットワークの状況を監視し、変化があったことを通知する。
 */
public abstract class NetworkStateChecker {
	private static final String TAG = "NetworkStateChecker";
	private static final int CHECK_INTERVAL = 1000;
	
	private Context mContext;
	private boolean mIsWifiOnly;
	private volatile boolean mConnected = false;

	private Timer mTimer;

	/**
	 * インスタンスのコンストラクタ。
	 */
	public NetworkStateChecker(Context inContext) {
		// The application context is kept instead of the one passed in, so a passed Activity is
		// not held by the polling task.
		mContext = inContext.getApplicationContext();
		mIsWifiOnly = true;
	}

	/**
	 * 接続状態が変化したことを通知する。
	 * @param isConnected 新しい接続状態
	 */
	protected abstract void onConnectionChanged(boolean isConnected);

	public void start() {
		if(mTimer == null) {
			Log.i(TAG, "start:");
			try {
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						check();
					}
				}, 0, CHECK_INTERVAL);
			} catch (Exception e) {
				Log.e(TAG, "Timer.schedule failed. " + e);
			}
		}
	}

	public synchronized void stop() {
		Log.i(TAG, "stop:");
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// The state is reset without a callback, so after a restart an existing connection is
		// reported again.
		mConnected = false;
	}

	public synchronized void check() {
		boolean isConnected = Util.getNetworkConnected(mContext, mIsWifiOnly);
		// The initial value is false, so a first check that finds no connection reports nothing.
		if(isConnected != mConnected) {
			mConnected = isConnected;
			onConnectionChanged(isConnected);
		}
	}
	
	public boolean isConnected() {
		return mConnected;
	}
}

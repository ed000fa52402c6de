/*
 * Central application object that builds the network checker, camera discoverer and connection
 * manager once at start-up and fans their events out to every registered NotificationListener.
 * Activities register listeners, receive the current network state immediately, and fetch shared
 * objects such as the camera service or live view manager through getters. Camera callbacks go
 * through the notify* methods, which walk the listener list under its own lock. A camera push that
 * no listener accepts is held and offered again when the next listener registers. One error dialog
 * at a time is tracked, and an overheating alert can be replayed later.
 */
package jp.co.dradania.EXILIMRemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Application Object.
 * <p>
 * Application facilities among Activity.
 * </p>
 */
public class RemoteApp extends Application {

	
	/**
	 * Tag used for every log line written by this class.
	 */
	static final String TAG = "RemoteApp";
	
	
	private NetworkStateChecker mNetworkStateChecker;
	private CameraServiceDiscoverer mCameraServiceDiscoverer;
	private CameraConnectionManager mCameraConnectionManager;
	private CameraService mCameraService;
	private LiveViewManager mLiveViewManager;
	/**
	 * Current download handler; the push-stop listener added in onCreate cancels it when it serves
	 * an image push.
	 */
	private ImageDownloader.Handler<?> mImageDownloadHandler;


	/**
	 * Listener of notification from RemoteApp.
	 * <p>
	 * notifications are dispatched from RemoteApp by calling a method on this object.
	 * </p>
	 */
	public static class NotificationListener {

		/**
		 * Wi-Fi connect.
		 */
		public void onNetworkConnected() {
		}

		/**
		 * Wi-Fi disconnect.
		 */
		public void onNetworkDisconnected() {
		}

		/**
		 * Found camera service.
		 * 
		 * @param name		camera model name	e.g) "P_M3"
		 * @param address	camera IP address	e.g) "10.0.0.1"
		 * @param port		camera WebAPI port	e.g) "64321"
		 */
		public void onServiceFound(String name, String address, int port, HashMap<String, String> inInfo) {
		}

		/**
		 * Lost camera service.
		 */
		public void onServiceLost() {
		}

		/**
		 * Shutdown camera.
		 */
		public void onTerminate() {
		}

		/**
		 * Started shutter by camera.
		 * 
		 * @param inCountdown	0:shutter, -1:rec movie, >0:self timer
		 */
		public void onStartShutter(int inCountdown) {
		}

		/**
		 * Stopped shutter by camera.
		 * 
		 * @param cause	see also JSON "stopCause.status"
		 */
		public void onStopShutter(int cause) {
		}

		/**
		 * Stopped recording movie by camera.
		 * 
		 * @param cause see also JSON "stopCause.status"
		 */
		public void onStopRecMovie(int cause) {
		}

		/**
		 * Startd image push by camera.
		 * 
		 * @param filenames			names of image file to transfer
		 * @param isBackgroundTransfer		true:queuing is allowed, false:immediate processing is required
		 * @return					true:succeed processing, false:failed processing (It means the Handler for transfer is nothing.)
		 */
		public boolean onStartPush(List<String> filenames, boolean isBackgroundTransfer) {
			return false;
		}

		/**
		 * Stopped image push by camera.
		 * 
		 * @param cause	see also JSON "stopCause.status"
		 */
		public void onStopPush(int cause) {
		}

		/**
		 * Error Occurred.
		 * 
		 * @param inCommand see also "status(commamnd)"
		 * @param inStatus see also JSON "stopCause.status"
		 */
		public void onError(String inCommand, int inStatus) {
		}
	}

	/**
	 * Guarded by its own monitor for every add, remove and notify loop; listeners must not add or
	 * remove listeners from inside a callback, because the list is iterated directly while the
	 * lock is held.
	 */
	private List<NotificationListener> mNotificationListeners = new ArrayList<NotificationListener>();

	/**
	 * Next id handed out by getNotificationId; starts at 1 and grows by one per call.
	 */
	private int mNotificationId = 1;
    /**
     * Set with mStartPushFilenames and mIsBackgroundTransfer when a camera push found no listener
     * to accept it; only the most recent unhandled push is kept.
     */
    private boolean mHasUnhandledStartPush;
    private List<String> mStartPushFilenames;
    private boolean mIsBackgroundTransfer;
    /**
     * Command and status of an overheating alert kept for restoreAlertIfNeed; a null command or
     * zero status means nothing is pending.
     */
    private String mAlertCommandToRestore;
    private int mAlertResultToRestore;
    /**
     * The error dialog currently on screen, or null; showErrorAlert opens no second dialog while
     * this is set.
     */
    private Dialog mAlertDialog;

    /**
     * Computed once in onCreate by checkUpgrade and only read afterwards.
     */
    private boolean mIsUpgrade;


    private String getAddressBytesStr(byte[] addrBytes) {
        String addr = null;

        switch (addrBytes.length) {
            case 4 :
                addr = new StringBuilder()
                .append(addrBytes[0] & 0xFF)
                .append(".")
                .append(addrBytes[1] & 0xFF)
                .append(".")
                .append(addrBytes[2] & 0xFF)
                .append(".")
                .append(addrBytes[3] & 0xFF)
                .toString();
                break;

            // Sixteen bytes are also written in decimal, one number per byte joined by colons,
            // rather than grouped into hex pairs.
            case 16 :
                addr = new StringBuilder()
                .append(addrBytes[0] & 0xFF)
                .append(":")
                .append(addrBytes[1] & 0xFF)
                .append(":")
                .append(addrBytes[2] & 0xFF)
                .append(":")
                .append(addrBytes[3] & 0xFF)
                .append(":")
                .append(addrBytes[4] & 0xFF)
                .append(":")
                .append(addrBytes[5] & 0xFF)
                .append(":")
                .append(addrBytes[6] & 0xFF)
                .append(":")
                .append(addrBytes[7] & 0xFF)
                .append(":")
                .append(addrBytes[8] & 0xFF)
                .append(":")
                .append(addrBytes[9] & 0xFF)
                .append(":")
                .append(addrBytes[10] & 0xFF)
                .append(":")
                .append(addrBytes[11] & 0xFF)
                .append(":")
                .append(addrBytes[12] & 0xFF)
                .append(":")
                .append(addrBytes[13] & 0xFF)
                .append(":")
                .append(addrBytes[14] & 0xFF)
                .append(":")
                .append(addrBytes[15] & 0xFF)
                .toString();
                break;

            default :
                break;
        }

        return addr;
    }

	@Override
	public void onCreate() {

		Log.i(TAG, "onCreate:");

		super.onCreate();

		// Done before anything else because LocalizedString.getString is used by the dialogs this
		// object shows later.
		LocalizedString.create(this);

        mIsUpgrade = checkUpgrade();

		QuestionnairesActivity.setIsViewShownOnce(false);

        String str = "";

        str += " BOARD=" + Build.BOARD;
        str += " BRAND=" + Build.BRAND;
        str += " DEVICE=" + Build.DEVICE;
        // HARDWARE exists only from API level 8 and SERIAL from level 9, so each is read only on
        // versions that have it.
        if (Build.VERSION_CODES.FROYO <= Build.VERSION.SDK_INT) {
            str += " HARDWARE=" + Build.HARDWARE;
        }
        str += " HOST=" + Build.HOST;
        str += " ID=" + Build.ID;
        str += " MANUFACTURER=" + Build.MANUFACTURER;
        str += " MODEL=" + Build.MODEL;
        str += " PRODUCT=" + Build.PRODUCT;
        if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
            str += " SERIAL=" + Build.SERIAL;
        }
        str += " TYPE=" + Build.TYPE;
        str += " USER=" + Build.USER;

        Log.i(TAG, "Info" + str);

		// Translates each connect or disconnect change into a broadcast to every listener.
		mNetworkStateChecker = new NetworkStateChecker(this) {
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
		// Found and lost camera services are forwarded unchanged to listeners.
		mCameraServiceDiscoverer = new CameraServiceDiscoverer(this) {
			@Override
			protected void onServiceFound(String name, String address, int port, HashMap<String, String> inInfo) {
				notifyServiceFound(name, address, port, inInfo);
			}
			@Override
			protected void onServiceLost() {
				notifyServiceLost();
			}
		};
		// The checker and discoverer must exist before addNotificationListener is called below,
		// since it queries both.
		mCameraConnectionManager = new CameraConnectionManager(this);

		
        IntentFilter filter;
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // This receiver only logs screen on and off; it changes no state.
        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context inContext, Intent inIntent) {
                if (inIntent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.i(TAG, "screen off.");
                } else if (inIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.i(TAG, "screen on.");
                }
            }
        }, filter);
        
        
        mLocationUpdater = new LocationUpdater(this);

        // Built-in listener registered first: when the camera stops or closes a push, it cancels
        // the current download, but only if that handler serves an image push.
        addNotificationListener(new NotificationListener() {
            @Override
            public void onStopPush(int cause) {
                if (null != mImageDownloadHandler) {
                    if (mImageDownloadHandler.forImagePush()) {
                        mImageDownloadHandler.cancel(true, false);
                    }
                }
            }
        });
	}

	@Override
	public void onLowMemory() {

		Log.i(TAG, "onLowMemory:");
	}

    public void onError(String inCommand, int inStatus) {
        notifyError(inCommand, inStatus);
    }

	/**
	 * Post-increment: the first call returns 1, the next 2, and so on.
	 */
	public int getNotificationId() {
		return this.mNotificationId++;
	}

	/**
	 * Replays a stored overheating alert to listeners through onError, then clears it so it is
	 * delivered only once; nothing happens unless both a command and a non-zero status were
	 * stored.
	 */
	public void restoreAlertIfNeed() {
	    Log.d(TAG, "restoreAlertIfNeed(Commmand=" + this.mAlertCommandToRestore + ", Result=" + this.mAlertResultToRestore + ")");
	    if ((this.mAlertCommandToRestore != null) && (this.mAlertResultToRestore != 0)) {
            this.notifyError(this.mAlertCommandToRestore, this.mAlertResultToRestore);
            this.mAlertCommandToRestore = null;
            this.mAlertResultToRestore = 0;
        }
	}

	/**
	 * Runs on the activity's UI thread; if a dialog is already showing, this request is only
	 * logged and dropped. Any alert that is shown first clears the stored overheating alert, and
	 * the temperature case then stores its own.
	 */
	public void showErrorAlert(final String inCommand, final int inStatus, final Activity inActivity, final Runnable inOnDismissAction) {
        inActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (RemoteApp.this.mAlertDialog != null) {
                    Log.i(TAG, "ErrorAlert shown.");
                } else {
                    RemoteApp.this.mAlertCommandToRestore = null;
                    RemoteApp.this.mAlertResultToRestore = 0;
                    String theTitle = LocalizedString.getString("ERROR");
                    String theMessage;
                    switch (inStatus) {
                        case CameraService.RESULT_DCIM_FOLDER_OVERFLOW :
                        case CameraService.RESULT_MEMORY_FULL :
                            theMessage = LocalizedString.getString("Cant take a picture. Confirm camera.");
                            break;
                        case CameraService.RESULT_FAIL_FLASH :
                            theMessage = LocalizedString.getString("Fail to flash.");
                            break;
                        // The command text is quoted in the message as the unknown mode.
                        case CameraService.RESULT_ILLEGAL_MODE :
                            theMessage = LocalizedString.getString("Can't support this camera.") + " (\"" + inCommand + "\" is unknown mode)";
                            break;
                        case CameraService.RESULT_ILLEGAL_CAMERA :
                            theMessage = LocalizedString.getString("Can't support this camera.");
                            break;
                        case CameraService.RESULT_FAIL_TEMPERATURE :
                            // Camera overheating: keep the alert so it can be shown again later
                            RemoteApp.this.mAlertCommandToRestore = inCommand;
                            RemoteApp.this.mAlertResultToRestore = inStatus;
                            theTitle = LocalizedString.getString("ALERT");
                            theMessage = LocalizedString.getString("Please wait for the temperature of the camera to cool down.");
                            break;
                        default :
                            // Any other status uses a format string filled with the command name.
                            theMessage = LocalizedString.getString("fmtWebApiError", new Object[] {inCommand});
                            break;
                    }
                    Log.w(TAG, "Alert: " + theTitle + ", " + theMessage);
                    RemoteApp.this.mAlertDialog = new AlertDialog.Builder(inActivity).setTitle(theTitle).setMessage(theMessage).setNeutralButton(LocalizedString.getString("OK"), null).show();
                    RemoteApp.this.mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface inDialog) {
                            // Identity check, so that dismissing an older dialog cannot clear the
                            // field once it points at a newer one.
                            if (inDialog == RemoteApp.this.mAlertDialog) {
                                RemoteApp.this.mAlertDialog = null;
                            }
                            if (inOnDismissAction != null) {
                                inOnDismissAction.run();
                            }
                        }
                    });
                }
            }
        });
	}
	   
    /**
     * Closing the dialog still lets its dismiss listener run the caller's action.
     */
    public void dismissErrorAlert() {
        if (this.mAlertDialog != null) {
            this.mAlertDialog.dismiss();
            this.mAlertDialog = null;
        }
    }

	/**
	 * The new listener gets the current network state at once instead of waiting for the next
	 * change. When connected, the discoverer is asked to notify its service, and any push that
	 * found no taker earlier is offered again. The push stays queued unless some listener accepts
	 * it.
	 */
	public void addNotificationListener(NotificationListener listener) {
		synchronized (mNotificationListeners) {
			mNotificationListeners.add(listener);
		}
		if (mNetworkStateChecker.isConnected()) {
			listener.onNetworkConnected();
			mCameraServiceDiscoverer.notifyService();
		} else {
			listener.onNetworkDisconnected();
		}

		// Check for napping push queue.
		if (mHasUnhandledStartPush) {
			if (notifyStartPush(mStartPushFilenames, mIsBackgroundTransfer)) {
				mHasUnhandledStartPush = false;
				mStartPushFilenames = null;
			}
		}
	}

	/**
	 * Removing a listener that was never added leaves the list unchanged.
	 */
	public void removeNotificationListener(NotificationListener listener) {
		synchronized (mNotificationListeners) {
			mNotificationListeners.remove(listener);
		}
	}

	public NetworkStateChecker getNetworkStateChecker() {
		return mNetworkStateChecker;
	}

	public CameraServiceDiscoverer getCameraServiceDiscoverer() {
		return mCameraServiceDiscoverer;
	}

	public CameraConnectionManager getCameraConnectionManager() {
		return mCameraConnectionManager;
	}

	public LocationUpdater getLocationUpdater() {
	    return mLocationUpdater;
	}

	public boolean isUpgrade() {
	    return this.mIsUpgrade;
	}
	
	/**
	 * Each call replaces the previous service object; its camera callbacks are routed to the
	 * notify* methods.
	 */
	public void setCameraService(String name, String address, int port) {
		mCameraService = new CameraService(name, address, port) {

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

				//
				// Reset the napping list.
				//
				RemoteApp.this.mHasUnhandledStartPush = false;
				RemoteApp.this.mStartPushFilenames = null;

				//
				// Notify start push.
				//
				if (!notifyStartPush(filenames, isBackgroundTransfer)) {

					//
					// Push the image filename list to the waiting queue.
					//
					RemoteApp.this.mHasUnhandledStartPush = true;
					RemoteApp.this.mStartPushFilenames = filenames;
					RemoteApp.this.mIsBackgroundTransfer = isBackgroundTransfer;
				}
			}

			@Override
			protected void onStopPush(int cause) {
				notifyStopPush(cause);
			}

            // A closed push is reported to listeners as a stop with cause 0, so the built-in
            // listener also cancels an image-push download here.
            @Override
            protected void onClosePush()
            {
                notifyStopPush(0);
            }
		};
	}
	public void unsetCameraService() {
		mCameraService = null;
	}

	public CameraService getCameraService() {
		return mCameraService;
	}

	public void setLiveViewManager(LiveViewManager liveViewManager) {
		mLiveViewManager = liveViewManager;
	}
	public LiveViewManager getLiveViewManager() {
		return mLiveViewManager;
	}

    private LocationUpdater mLocationUpdater;

	public void setImageDownloadHandler(ImageDownloader.Handler<?> imageDownloadHandler) {
		mImageDownloadHandler = imageDownloadHandler;
	}
	/**
	 * Clears only when the same instance is passed, so a handler that is going away cannot unset
	 * one that replaced it.
	 */
	public void unsetImageDownloadHandler(ImageDownloader.Handler<?> imageDownloadHandler) {
		if (mImageDownloadHandler == imageDownloadHandler) {
			mImageDownloadHandler = null;
		}
	}
	public ImageDownloader.Handler<?> getImageDownloadHandler() {
		return mImageDownloadHandler;
	}

	
	
	//
	// For listener-implementation.
	//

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
	private void notifyServiceFound(String name, String address, int port,  HashMap<String, String> inInfo) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onServiceFound(name, address, port, inInfo);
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
	/**
	 * Every listener is called even after one accepts; the result is true if at least one returned
	 * true. With no listeners, or only default ones, it is false.
	 */
	private boolean notifyStartPush(List<String> filenames, boolean isBackgroundTransfer) {
		boolean processed = false;
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				if (listener.onStartPush(filenames, isBackgroundTransfer)) {
					processed = true;
				}
			}
		}
		return processed;
	}
	private void notifyStopPush(int cause) {
		synchronized (mNotificationListeners) {
			for (NotificationListener listener : mNotificationListeners) {
				listener.onStopPush(cause);
			}
		}
	}
	private void notifyError(String inCommand, int inStatus) {
        synchronized (mNotificationListeners) {
            for (NotificationListener listener : mNotificationListeners) {
                listener.onError(inCommand, inStatus);
            }
        }
    }
	/**
	 * True only when the terms of use were accepted but the questionnaire preference key was never
	 * written.
	 */
	private boolean checkUpgrade() {
	    boolean isUpgrade = false;
	    if (AppPreferences.getTermsOfUseAccepted(this)) {
	        if (!AppPreferences.isExistsKey_GetQuestionnairesAccepted(this)) {
	            isUpgrade = true;
	        }
	    }
	    Log.d(TAG, "isUpgrade=" + isUpgrade);
	    return isUpgrade;
	}

}

package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A class which processes connection to the camera.
 *
 * <p>A partial wake lock is held while connected so that the heartbeat
 * keeps being sent to the camera.
 */
public class CameraConnectionManager {

    private static final String TAG = "CameraConnectionManager";

    private static final String CAMERA_API_VERSION_100 = "1.0.0";
    private static final String CAMERA_API_VERSION_110 = "1.1.0";
    private static final String CAMERA_API_VERSION_111 = "1.1.1";
    private static final String CAMERA_API_VERSION_112 = "1.1.2";
	private static final String CAMERA_API_VERSION_200 = "2.0.0";

	private static final String CURRENT_CAMERA_API_VERSION = "1.1.2";

	// CameraTYP: series name of the camera
    private static final String CAMERA_SERIES_NAME_FC = "FC";
    private static final String CAMERA_SERIES_NAME_EX = "EX";
    private static final String CAMERA_SERIES_NAME_EP = "EP";
    private static final String CAMERA_SERIES_NAME_ZR = "ZR";
    private static final String CAMERA_SERIES_NAME_TR = "TR";

    private static final String CAMERA_NICKNAME_TR50   = "TR50";
    private static final String CAMERA_NICKNAME_ZR50   = "ZR50";
    private static final String CAMERA_NICKNAME_ZR850  = "ZR850";
    private static final String CAMERA_NICKNAME_EX100PRO = "EX100PRO";

    /** An app name sent on connect from the golf app **/
    private static final String APP_NAME_FOR_CONNECT_GOLF = "Golf";

    private RemoteApp      mApplicationContext;

    private HeartBeat      mHeartBeat = new HeartBeat();
    private PowerManager.WakeLock mWakeLock;
    private String         mCamName;
    private Bitmap         mCamIcon;

    /** ApiVersion of the camera **/
    private String         mApiVersion; // ApiVersion
    /** Series of the camera **/
	private String 		   mCameraSeries; // "TYP"
    /** Nickname of the camera **/
    private String 		   mCameraNickName; // "MDL"
    /** True if connect success **/
    private boolean        mConnected;
    /** Thread for disconnect **/
    private Thread 		   mDisconnectThread;


    public CameraConnectionManager(RemoteApp applicationContext) {
        mApplicationContext = applicationContext;

        PowerManager pm
            = (PowerManager)mApplicationContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
    }


    /** Checks if connected to the camera.
     *
     * @return true if connected to the camera, false otherwise.
     */
    public boolean isConnected() {
        return mConnected;
    }


    /** A interface for connect method **/
    public interface ConnectCallback {
        void onResult(String device, String type, int result);
    }


    /** Connect to the camera.
     *
     * @param name a camera name retrieved CameraServiceDiscoverer.
     * @param address a camera ipaddress retrieved CameraServiceDiscoverer.
     * @param port a camera port retrieved CameraServiceDiscoverer.
     * @param inInfo a HashMap of camera information.
     * @param cb a callback method.
     */
    public void connectToCamera(String name, String address, int port, HashMap<String, String> inInfo, ConnectCallback cb) {
        Log.i(TAG, "Will connect:");  // DEBUG

        if (mConnected) {
            Log.i(TAG, "connect: already connected.");  // DEBUG
            return;
        }

        // just in case
        if (mDisconnectThread != null) {
            // Waits for a previous disconnect thread, because that thread unsets the camera
            // service. Without the wait, it could unset the service set just below.
            try {
                mDisconnectThread.join();
            } catch (Exception e) {
                Log.e(TAG, "mDisconnectThread.join failed. " + e);
            }
        }

        mApplicationContext.setCameraService(name, address, port);
        // On setup failure the service is unset again. The callback then gets a null device, a
        // null version and -1000.
        if (!setup(address)) {
            mApplicationContext.unsetCameraService();
            if (cb != null) {
                cb.onResult(null, null, CameraService.RESULT_OTHER_ERROR);
            }
            Log.i(TAG, "connect: setup failed.");  // DEBUG
            return;
        }

        // inInfo must not be null. A missing TYP or MDL leaves the field null.
        mCameraSeries = inInfo.get("TYP");
        mCameraNickName = inInfo.get("MDL");
        Log.i(TAG, "CameraSeries: \"" + mCameraSeries + "\", " +
                "CameraNickName: \"" + mCameraNickName + "\""); // DEBUG
        String[] param = new String[2];  // param[0] = device; param[1] = type;
        // Only the golf app sends an app name; other apps pass null.
        String appName = mApplicationContext.isGolfApp() ? APP_NAME_FOR_CONNECT_GOLF : null;
        int result = connect(appName, param);
        // mConnected is set only on result 0, but the callback always receives the result.
        if (result == CameraService.RESULT_OK) {
            mConnected = true;
        }

        if (cb != null) {
            cb.onResult(param[0], param[1], result);
        }

        Log.i(TAG, "connected. result=" + result);  // DEBUG
    }


    /** Disconnect from the camera.
     *
     * <p>This method is asynchronous and disconnects from the camera in another thread.
     */
    public void disconnectFromCamera() {
        disconnectFromCamera(CameraService.CAUSE_NORMAL);
    }

    public void disconnectFromCamera(final int cause) {
        Log.i(TAG, "Will disconnect:");  // DEBUG

        if (!mConnected) {
            Log.i(TAG, "disconnect: already disconnected.");  // DEBUG
            return;
        }

        // Cleared before the thread starts, so repeated calls return at once. connectToCamera
        // joins this thread before connecting again.
        mConnected = false;
        mDisconnectThread = new Thread() {
            public void run() {
                disconnect(cause);
                mDisconnectThread = null;
                Log.i(TAG, "disconnected.");  // DEBUG
            }
        };
        mDisconnectThread.start();
    }


    /** Retrieve camera name.
     *
     * @return a camera name.
     */
    public String getName() {
        return mCamName;
    }


    /** Retrieve camera icon.
     *
     * @return a camera icon.
     */
    public Bitmap getIcon() {
        return mCamIcon;
    }


    /**
     * Return true if the camera tpye is TR
     */
    public boolean isCameraSeriesTR() {
        // Requires a successful setup, since mApiVersion is null otherwise. A 1.0.0 camera always
        // counts as TR, whatever its TYP.
        if (mApiVersion.equals(CAMERA_API_VERSION_100)) {
            return true;
        }
        return (mCameraSeries != null) ? mCameraSeries.equals(CAMERA_SERIES_NAME_TR) : false;
    }

    /**
     * return true if camera type is EX, EP, ZR or FC
     */
    public boolean isCameraSeriesEXorZR() {
        // A 1.0.0 camera never counts as EX or ZR.
        if (mApiVersion.equals(CAMERA_API_VERSION_100)) {
            return false;
        }

        if (mCameraSeries != null) {
            if ( mCameraSeries.equals(CAMERA_SERIES_NAME_EX) ||
                    mCameraSeries.equals(CAMERA_SERIES_NAME_ZR) ||
                    mCameraSeries.equals(CAMERA_SERIES_NAME_EP) ||
                    mCameraSeries.equals(CAMERA_SERIES_NAME_FC) ) {
                return true;
            } else if (mCameraSeries.equals(CAMERA_SERIES_NAME_TR)) {
               return false;
            }
        }

        // unknown series: only the 1.1.0 api counts as EX or ZR.
        return mApiVersion.equals(CAMERA_API_VERSION_110);
    }

    /**
     * Checks if a camera of the given series can be connected from this app.
     */
	public boolean isConnectableSeries(String inTYP) {
        // The golf app accepts only FC cameras. Other apps accept any series but FC, including a
        // null one.
        boolean result = true;
		if (mApplicationContext.isGolfApp()) {
			if (inTYP == null || !inTYP.equals(CAMERA_SERIES_NAME_FC)) result = false;
		} else {
			if (inTYP != null && inTYP.equals(CAMERA_SERIES_NAME_FC)) result = false;
		}
		return result;
	}


    /** Send 'connect' command to the camera.
     *
     * <p>Acquire the WakeLock if connected.
     * <p>Start sending HeartBeat to the camera if connected to the camera.
     * It is stopped in disconnect().
     *
     * @param inAppName a App Name.
     * @param param a StringArray receiving device and type.
     * @return result of the connect command.
     */
    private int connect(String inAppName, String[] param) {
		CameraService cs = mApplicationContext.getCameraService();
		if (cs == null) return CameraService.RESULT_OTHER_ERROR;
		// The HTTP server is started before connect and stopped again if connect fails.
		cs.startHttpServer();
		Log.i(TAG, "connect()");  // DEBUG
		int ret = cs.connect(inAppName, param);
		if (ret != CameraService.RESULT_OK) {
			cs.stopHttpServer();
			onError("connect", ret);
		} else {
			// Heartbeat and wake lock start only on success; disconnect() stops both.
			mHeartBeat.start();
			if (mWakeLock != null) mWakeLock.acquire();
			cs.logInfo();
			Log.i(TAG, "ApiVersion: " + mApiVersion); // DEBUG
		}
		return ret;
    }


    /** Send 'disconnect' command to the camera.
     *
     * <p>Release the WakeLock.
     */
    private void disconnect(int cause) {
        // Wake lock and heartbeat are stopped first, even when no camera service is set.
        if (mWakeLock != null) mWakeLock.release();
        mHeartBeat.stop();

		CameraService cs = mApplicationContext.getCameraService();
		if (cs == null) return ;
		// The service is unset before the disconnect command, so heartbeat tasks and other callers
		// already see null.
		mApplicationContext.unsetCameraService();

		Log.i(TAG, "disconnect(cause=" + cause + ")");  // DEBUG
		int result = cs.disconnect(cause);
		if (result != CameraService.RESULT_OK) {
			Log.e(TAG, "disconnect failed. " + result);
		}
		cs.stopHttpServer();
    }


    /** This method is called in connectToCamera().
     *
     * <p>Retrieve <code>mApiVersion</code>, <code>mCamName</code>, and <code>mCamIcon</code> from
     * the camera.
     *
     * @param address an ip address of the target camera.
     * @return true if success, false otherwise.
     */
    private boolean setup(String address) {
        boolean result = false;

		CameraService cs = mApplicationContext.getCameraService();
		if (cs == null) return false;

		// Steps run in order: api version, name, icon. The first failure reports onError and setup
		// returns false. An unsupported version reports -1002; every other failure reports -1000.
		mApiVersion = cs.getApiVersion();
		if (mApiVersion == null) {
			onError("getApiVersion", CameraService.RESULT_OTHER_ERROR);
		} else if (!checkApiVersion(mApiVersion)) {
			onError("getApiVersion", CameraService.RESULT_ILLEGAL_CAMERA);
		} else {
			mCamName = cs.getCamName();
			if (mCamName == null) {
				onError("getCamName", CameraService.RESULT_OTHER_ERROR);
			} else {
				byte[] iconBytes = cs.getCamIcon();
				if (iconBytes == null) {
					onError("getCamIcon", CameraService.RESULT_OTHER_ERROR);
				} else {
					try {
						// A null result and a thrown exception both count as a failed icon.
						mCamIcon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
						if (mCamIcon == null) {
							Log.e(TAG, "BitmapFactory.decodeByteArray(iconBytes) returns null.");
						}
					} catch (Exception e) {
						Log.e(TAG, "BitmapFactory.decodeByteArray(iconBytes) failed. " + e);
						mCamIcon = null;
					}
					if (mCamIcon == null) {
						onError("getCamIcon", CameraService.RESULT_OTHER_ERROR);
					} else {
                        // Only the 0.9.0 api sets a local address. On the emulator (goldfish
                        // hardware) it is the loopback address. Otherwise it is the interface
                        // address matching the camera, which stays null if none is found.
                        if (mApiVersion.equals("0.9.0")) {
                            // the 0.9.0 api needs the local address to be set
                            String localAddress = null;
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) &&
                                Build.HARDWARE.equals("goldfish")) {
                                // use "loopback" address on the emulator
                                localAddress = "127.0.0.1";
                            }
                            if (localAddress == null) {
                                InetAddress localInetAddress = getLocalIpAddress(address);
                                if (localInetAddress != null) {
                                    localAddress = localInetAddress.getHostAddress();
                                }
                            }
                            cs.setLocalAddress(localAddress);
                        }
						result = true;
					}
				}
			}
		}
		return result;
    }

    /** This method checks if the api version of the camera is supported.
     *
     * @param inApiVersion the version information
     * @return true this is supported version. false not supported version.
     */
    private boolean checkApiVersion(String inApiVersion) {
        // Versions up to 1.1.2 pass, and 2.0.0 is let through as an exception. "1.1.2" gives 112
        // and passes; "1.2.0" gives 120 and is rejected. "2.0.0" gives 200 and passes; "0.9.0"
        // gives 90 and passes.
        boolean theResult = true;

        if ((intValueFromApiVersion(inApiVersion) > intValueFromApiVersion(CURRENT_CAMERA_API_VERSION))
                && intValueFromApiVersion(inApiVersion) != intValueFromApiVersion(CAMERA_API_VERSION_200)) {
            theResult = false;
            Log.w(TAG, "Camera api version \"" + inApiVersion
                    + "\" is newer than \"" + CURRENT_CAMERA_API_VERSION + "\"");
        } else {
            Log.d(TAG, "ApiVersion=" + inApiVersion); // DEBUG
        }
        return theResult;
    }


    /** This method convert version information to int.
     *
     * @param inApiVersion the version information
     * @return version information as int
     */
    private int intValueFromApiVersion(String inApiVersion){
        // Each dot-separated part weighs ten times the part after it: "1.1.2" is 2 + 1*10 + 1*100
        // = 112. Parts are treated as single digits, so "1.10.0" also gives 200, like "2.0.0". A
        // non-numeric part throws NumberFormatException.
        int theResult = 0;
        int theFactor = 1;

        List<String> theList = Arrays.asList(inApiVersion.split("\\."));
        Collections.reverse(theList);
        for (String theString : theList) {
            theResult += Integer.valueOf(theString) * theFactor;
            theFactor *= 10;
        }
        return theResult;
    }


    /** Retrieve IP address of the network interface which can be used to communicate
     * with the target camera.
     *
     * @param remoteStrAddress an ip address of the target camera.
     * @return an IP address of the network interface.
     */
    private InetAddress getLocalIpAddress(String remoteStrAddress) {
        InetAddress remoteInetAddress = null;
        try {
            remoteInetAddress = InetAddress.getByName(remoteStrAddress);
        } catch (Exception e) {
            Log.e(TAG, "InetAddress.getByName(remoteAddress) failed. " + e);
            return null;
        }

        long[] remoteNumericIpAddress = new long[2];
        // The numeric address and its byte length are passed on to Util.isSameNetwork for every
        // interface address.
        int remoteIpAddressBytesLength =
            Util.getNumericIpAddress(remoteInetAddress, remoteNumericIpAddress);

        InetAddress inetAddress;
        Enumeration<NetworkInterface> intfs = null;
        try {
            intfs = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            Log.e(TAG, "NetworkInterface.getNetworkInterfaces failed. " + e);
        }
        if (intfs != null) {
            while (intfs.hasMoreElements()) {
                NetworkInterface intf = intfs.nextElement();
                // Interfaces are inspected only on API 9 and later. Earlier versions go straight
                // to the Wi-Fi fallback.
                if (Build.VERSION.SDK_INT >= 9) {
                    try {
                        // Loopback interfaces are skipped, and so are interfaces whose check
                        // throws.
                        if (intf.isLoopback()) {
                            continue;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "intf.isLoopback failed. " + e);
                        continue;
                    }
                    for (InterfaceAddress interfaceAddress : intf.getInterfaceAddresses()) {
                        // The first interface address on the camera's network wins.
                        if (Util.isSameNetwork(interfaceAddress,
                                               remoteNumericIpAddress, remoteIpAddressBytesLength)) {
                            inetAddress = interfaceAddress.getAddress();
                            return inetAddress;

                        }
                    }
                }
            }
        }

        // fall back to the Wi-Fi address
        inetAddress = Util.getWifiIpAddress(mApplicationContext);

        return inetAddress;
    }


    /** Send HearBeat to the camera through CameraService.
     *
     * <p>The timer is stopped by stop(). */
    private class HeartBeat {
        /**
         * Passed to every send: 15*1000 = 15000 ms.
         */
        private static final int TIMEOUT = 15*1000; // msec
        private static final int MAX_ERROR_COUNT = 4;

        private Timer   mTimer;
        private int     mErrorCount;

        /**
         * Starts sending HeartBeat every second
         */
        public void start() {
            // Calling start again while running does nothing. stop() clears the timer so that
            // start can schedule again.
            if (mTimer == null) {
                mErrorCount = 0;
                try {
                    mTimer = new Timer();
                    // The first run is immediate, then runs repeat with a 1 s fixed delay. A slow
                    // send delays the next one instead of piling up.
                    mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                taskMain();
                            }
                        }, 0, 1000L);
                } catch (Exception e) {
                    Log.e(TAG, "Timer.schedule failed. " + e);
                }
            }
        }

        /**
         * HeartBeat stop
         */
        public void stop() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }

        private void taskMain() {
            CameraService cs = mApplicationContext.getCameraService();
            if (cs == null) return;

            int rc = cs.sendHeartBeat(TIMEOUT);

            if (rc != CameraService.RESULT_OK) {
                Log.e(TAG, "sendHeartBeat failed.");
                mErrorCount++;
                // Reported on the fourth failure in a row and on every failure after it. A
                // successful send and a new start reset the count.
                if (mErrorCount >= MAX_ERROR_COUNT) {
                    // Rechecked because disconnect may have unset the service during the blocking
                    // send.
                    if (mApplicationContext.getCameraService() != null) {
                        onError("sendHeartBeat", rc);
                    }
                }
            } else {
                mErrorCount = 0; // reset
            }
        }
    }


    /**
     * Call onError callback method in RemoteApp
     */
    private void onError(String command, int result) {
        mApplicationContext.onError(command, result);
    }
}

/*
 * Manages one camera session, from connecting to tearing it down. connectToCamera registers the
 * camera service on the application. setup then reads the API version, name and icon, and connect
 * starts the HTTP server, performs the connect exchange, starts a once-per-second heartbeat and
 * takes a partial wake lock. disconnectFromCamera clears mConnected at once and runs the teardown
 * on a background thread; a later connectToCamera joins that thread before registering a new
 * service. Failures from every stage go to the application's onError. The series queries read
 * mApiVersion, which only setup assigns, so they need a connect attempt to have got that far.
 */
package jp.co.dradania.EXILIMRemote;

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
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** CameraService への接続を管理するクラス */
public class CameraConnectionManager {

    /**
     * {@ link connectToCamera(String, String, int, HashMap, ConnectCallback) } の 完了通知を受け取るコールバック。
     * 
     * @see CameraConnectionManager
     */
    public interface ConnectCallback {

        /**
         * {@ link connectToCamera(String, String, int, HashMap, ConnectCallback) } の 処理が完了した時に呼ばれる。
         * 
         * @param inMode
         *            接続処理で取得された 1 番目の値。
         * @param inType
         *            接続処理で取得された 2 番目の値。
         * @param inResult
         *            結果コード。カメラとの接続に成功した場合には、0 が渡される。
         */
        public void onResult(String inMode, String inType, int inResult);
    };

    /** タグ */
    private static final String TAG = "CameraConnectionManager";

    /** Api Version 1.0.0 の場合 */
    private static final String CAMERA_API_VERSION_100 = "1.0.0";
    /** Api Version 1.1.0 の場合 */
    private static final String CAMERA_API_VERSION_110 = "1.1.0";
    /** Api Version 2.0.0 の場合 */
    private static final String CAMERA_API_VERSION_200 = "2.0.0";

    /** Camera series が TR シリーズ の場合 */
    private final static String CAMERA_SERIES_NAME_TR = "TR";
    /** Camera series が EX シリーズ の場合 */
    private final static String CAMERA_SERIES_NAME_EX = "EX";
    /** Camera series が ZR シリーズ の場合 */
    private final static String CAMERA_SERIES_NAME_ZR = "ZR";
    /** Camera series が EP シリーズ の場合 */
    private final static String CAMERA_SERIES_NAME_EP = "EP";
    /** Camera series が FC シリーズ の場合 */
    private final static String CAMERA_SERIES_NAME_FC = "FC";

    /** Camera nickname が TR50 の場合 */
    private final static String CAMERA_NICKNAME_TR50 = "TR50";
    /** Camera nickname が ZR50 の場合 */
    private final static String CAMERA_NICKNAME_ZR50 = "ZR50";
    /** Camera nickname が ZR850 の場合 */
    private final static String CAMERA_NICKNAME_ZR850 = "ZR850";
    /** Camera nickname が EX100PRO の場合 */
    private final static String CAMERA_NICKNAME_EX100PRO = "EX100PRO";

    /**
     * Application object that holds the current CameraService; every camera call here goes through
     * it.
     */
    private RemoteApp mApplicationContext;
    /**
     * Held from a successful connect until disconnect, so the CPU keeps running while the session
     * is open.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Set only when connect returns 0, and cleared before the teardown thread starts, so it
     * reflects the requested state rather than completion of the teardown.
     */
    private boolean mConnected;
    /**
     * Non-null while a teardown thread runs; connectToCamera joins it before reusing the
     * application's service slot.
     */
    private Thread mDisconnectThread;
    private HeartBeat mHeartBeat = new HeartBeat();
    /**
     * Filled by setup and never cleared on disconnect, so getName keeps returning the last
     * camera's name.
     */
    private String mCamName;
    private Bitmap mCamIcon;

    private String mApiVersion;
    /**
     * Values of the "TYP" and "MDL" entries of the discovery info; null when the record lacked
     * them.
     */
    private String mCameraSeries;
    private String mCameraNickName;

    /** This is the constructor of CameraConnectionManager */
    public CameraConnectionManager(RemoteApp inApplicationContext) {
        mApplicationContext = inApplicationContext;
        PowerManager pm = (PowerManager) mApplicationContext.getSystemService(Context.POWER_SERVICE);
        // Created once and reused for every session; acquire and release are paired by connect and
        // disconnect.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
    }

    /** 接続済みの場合 <code>true</code> を返す。 */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * カメラに接続する。 接続中は HeartBeat の定期通信を行う。
     * 
     * @see disconnectFromCamera()
     * @see CameraService
     * @param inName 接続先のカメラ名。
     * @param inAddress 接続先のカメラの IP address。
     * @param inPort 接続先のカメラの Port 番号。
     * @param inInfo 接続先のカメラの種類。
     * @param inCallback 接続完了を通知するコールバック
     */
    public void connectToCamera(String inName, String inAddress, int inPort, HashMap<String, String> inInfo, ConnectCallback inCallback) {
        Log.i(TAG, "Will connect:");

        // A second call while connected returns without invoking the callback.
        if (mConnected) {
            Log.i(TAG, "connect: already connected.");
            return;
        }

        // 切断処理が実行中の場合は、その完了を待つ。
        if (mDisconnectThread != null) {
            try {
                // Waiting matters because the teardown thread calls unsetCameraService, which
                // would otherwise clear the service registered just below.
                mDisconnectThread.join();
            } catch (Exception e) {
                Log.e(TAG, "mDisconnectThread.join failed. " + e);
            }
        }

        // Registered before setup, since setup and connect both fetch the service through
        // getCameraService.
        mApplicationContext.setCameraService(inName, inAddress, inPort);
        if (setup(inAddress) == false) {
            // setup has already reported the specific failing call through onError; the callback
            // only gets RESULT_OTHER_ERROR with null mode and type.
            mApplicationContext.unsetCameraService();
            if (inCallback != null) {
                inCallback.onResult(null, null, CameraService.RESULT_OTHER_ERROR);
            }
            Log.i(TAG, "connect: setup failed.");
            return;
        }

        // inInfo must not be null; a missing key leaves the series null, which the series checks
        // handle.
        mCameraSeries = inInfo.get("TYP");
        mCameraNickName = inInfo.get("MDL");

        Log.i(TAG, "CameraSeries: \"" + mCameraSeries + "\", CameraNickName: \"" + mCameraNickName +"\"");

        // Two slots filled by CameraService.connect; they are passed to the callback even when the
        // result is non-zero.
        String[] strings = new String[2];
        int result = connect(strings);
        if (result == 0) {
            mConnected = true;
        }
        if(inCallback != null) {
            inCallback.onResult(strings[0], strings[1], result);
        }

        Log.i(TAG, "connected. result=" + result);
    }

    /**
     * カメラとの接続を切断する。
     * disconnectFromCamera(int inCause) の inCause に 0 を渡すショートカット。
     * @see disconnectFromCamera(inCause)
     */
    public void disconnectFromCamera() {
        disconnectFromCamera(0);
    }

    /**
     * カメラとの接続を別スレッドで切断する。
     *
     * @see CameraService
     * @param inCause 切断の理由。CameraService#disconnect に渡される。
     */
    public void disconnectFromCamera(final int inCause) {

        Log.i(TAG, "Will disconnect:");

        if (mConnected == false) {
            Log.i(TAG, "disconnect: already disconnected.");
            return;
        }

        // Cleared before the thread starts, so isConnected turns false at once and a following
        // connectToCamera waits on mDisconnectThread instead.
        mConnected = false;

        mDisconnectThread = new Thread() {
            public void run() {
                disconnect(inCause);
                // The thread clears its own reference; a connect that already read it still joins,
                // which returns at once for a finished thread.
                mDisconnectThread = null;
                Log.i(TAG, "disconnected.");
            }
        };
        mDisconnectThread.start();
    }

    /**
     * カメラ名を返す。
     *
     * @return カメラ名。取得されていない場合は null が返される。
     * @see CameraService
     */
    public String getName() {
        return mCamName;
    }

    
    /**
     * カメラアイコンを返す。  
     * CameraService#getCamIcon で取得されたカメラアイコンを表す Bitmap が返される。 
     * 
     * @return カメラアイコン。取得されていない場合は null が返される。 
     * @see CameraService 
     */
    public Bitmap getIcon() {
        return mCamIcon;
    }
    
    /**
     * Camera series が TR series かを返す。
     * 接続先カメラが TR series の場合は、<code>true</code> を返す。
     *
     * @return 接続先カメラが TR series の場合 true。
     * @see CameraService
     */
    public boolean isCameraSeriesTR() {
        // API 1.0.0 always counts as TR whatever the series; otherwise the series must be exactly
        // "TR". For example, version "1.1.0" with a null series gives false.
        if (mApiVersion.equals(CAMERA_API_VERSION_100)) {
            return true;
        } else if (mCameraSeries != null) {
            return mCameraSeries.equals(CAMERA_SERIES_NAME_TR);
        } else {
            return false;
        }
    }

    /**
     * Camera series が EX, ZR, EP, FC series かを返す。
     * 接続先カメラが EX, ZR, EP, FC series の場合は、<code>true</code> を返す。
     *
     * @return 接続先カメラが EX, ZR, EP, FC series の場合 true。
     * @see CameraService
     */
    public boolean isCameraSeriesEXorZR() {

        // For versions other than 1.0.0: EX, ZR, EP or FC give true and TR gives false. A null or
        // other series falls back to whether the version is "1.1.0". For example, "1.1.0" with
        // series "XX" gives true, and "2.0.0" with a null series gives false.
        if (!mApiVersion.equals(CAMERA_API_VERSION_100)) {
            if (mCameraSeries != null) {
                if (mCameraSeries.equals(CAMERA_SERIES_NAME_EX) ||
                    mCameraSeries.equals(CAMERA_SERIES_NAME_ZR) ||
                    mCameraSeries.equals(CAMERA_SERIES_NAME_EP) ||
                    mCameraSeries.equals(CAMERA_SERIES_NAME_FC)) {
                    return true;
                } else if (mCameraSeries.equals(CAMERA_SERIES_NAME_TR)) {
                    return false;
                }
            }
            return mApiVersion.equals(CAMERA_API_VERSION_110);
        }

        return false;
    }

    /** カメラと接続する。 */
    private int connect(String[] rResult) {

        // Relies on setup having succeeded for the same service.
        CameraService service = mApplicationContext.getCameraService();
        if (service == null) {
            return CameraService.RESULT_OTHER_ERROR;
        }

        // The HTTP server is started before the connect exchange and stopped again if that
        // exchange fails.
        service.startHttpServer();

        Log.i(TAG, "connect()");

        int result = service.connect(rResult);
        if (result != 0) {
            service.stopHttpServer();
            onError("connect", result);
            return result;
        }
        // Heartbeat and wake lock start only after success, so a failed attempt leaves neither
        // running.
        mHeartBeat.start();

        // Acquire wake lock
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }

        service.logInfo();
        Log.i(TAG, "ApiVersion: " + mApiVersion);

        return 0;
    }

    /** カメラとの接続を切断する */
    private void disconnect(int inCause) {
        // Runs on the teardown thread. Stopping the heartbeat first means no further heartbeat is
        // scheduled during the disconnect exchange.
        if (mWakeLock != null) {
            mWakeLock.release();
        }

        mHeartBeat.stop();
        CameraService service = mApplicationContext.getCameraService();
        if (service != null) {
            // 処理中に削除されては困るため先にクリアしておく。
            mApplicationContext.unsetCameraService();

            Log.i(TAG, "disconnect(cause=" + inCause + ")");
            // A failed disconnect is only logged; the HTTP server is still stopped.
            int result = service.disconnect(inCause);
            if (result != 0) {
                Log.e(TAG, "disconnect failed. " + result);
            }

            service.stopHttpServer();
        }
    }

    /**
     * 接続に必要な API バージョン、 デバイス名、 アイコンを取得する。
     *
     * @return 本メソッドの実行に成功した場合は true
     */
    private boolean setup(String inAddress) {
        // Stops at the first failure, reporting it through onError with the name of the failing
        // call. The steps run in order: version, name, icon, then the local address for old
        // cameras.
        CameraService service = mApplicationContext.getCameraService();
        if (service == null) {
            return false;
        }

        // カメラから API バージョンを取得する。
        mApiVersion = service.getApiVersion();
        if (mApiVersion == null) {
            onError("getApiVersion", CameraService.RESULT_OTHER_ERROR);
            return false;
        }
        // A version that parses but is not supported is reported as RESULT_ILLEGAL_CAMERA rather
        // than a generic error.
        if (checkApiVersion(mApiVersion) == false) {
            onError("getApiVersion", CameraService.RESULT_ILLEGAL_CAMERA);
            return false;
        }

        // カメラからデバイス名を取得する。
        mCamName = service.getCamName();
        if (mCamName == null) {
            onError("getCamName", CameraService.RESULT_OTHER_ERROR);
            return false;
        }
        
        // カメラからアイコンを取得する。
        byte[] iconBytes = service.getCamIcon();
        if (iconBytes == null) {
            onError("getCamIcon", CameraService.RESULT_OTHER_ERROR);
            return false;
        }
        // A null result and an exception from decoding both end on the same getCamIcon error
        // below.
        try {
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
            return false;
        }

        // Only for API "0.9.0" is the phone's own address handed to the service. On the emulator
        // (hardware "goldfish") loopback is used; otherwise the local address on the camera's
        // network is used, or the Wi-Fi address. null is passed if neither is found.
        if (mApiVersion.equals("0.9.0")) {
            String address = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                if (Build.HARDWARE.equals("goldfish")) {
                    // エミュレータの場合
                    address = "127.0.0.1";
                }
            }
            if (address == null) {
                InetAddress localAddress = getLocalIpAddress(inAddress);
                if (localAddress != null) {
                    address = localAddress.getHostAddress();
                }
            }
            service.setLocalAddress(address);
        }

        return true;
    }

    /** ApiVersionの文字列から、API versionの大小をチェックし、現在実装していないAPI versionをログする */
    private boolean checkApiVersion(String inApiVersion) {

        // Accepted when the numeric value is at most 110 or exactly 200. For example, "0.9.0"→9
        // passes, "1.1.0"→110 passes, "1.2.0"→120 fails, "2.0.0"→200 passes and "2.1.0"→210 fails.
        if (intValueFromApiVersion(inApiVersion) > intValueFromApiVersion(CAMERA_API_VERSION_110) &&
            intValueFromApiVersion(inApiVersion) != intValueFromApiVersion(CAMERA_API_VERSION_200)) {
            Log.w(TAG, "Camera api version \"" + inApiVersion + "\" is newer than \"" + CAMERA_API_VERSION_110 + "\"");
            return false;
        }

        Log.d(TAG, "ApiVersion=" + inApiVersion);
        return true;
    }

    /** ApiVersionの文字列から、API versionの数値を返します */
    private int intValueFromApiVersion(String inApiVersion) {
        // Weights the parts by powers of ten from the right. For example, "1.1.0" gives 0*1 + 1*10
        // + 1*100 = 110. A non-numeric or empty part throws NumberFormatException, which neither
        // checkApiVersion nor setup catches.
        int version = 0;
        int digit = 1;
        List<String> apiVersionInt = Arrays.asList(inApiVersion.split("\\."));

        // Arrays.asList gives a fixed-size view that can still be reversed in place; after
        // reversing, the last part gets weight 1.
        Collections.reverse(apiVersionInt);

        Iterator<String> it = apiVersionInt.iterator();
        while(it.hasNext()) {
            version += Integer.valueOf(it.next()) * digit;
            digit *= 10;
        }
       return version;
    }

    /**
     * 指定したアドレスに向かうときにつかうインタフェースを返す。
     * 
     * @return 該当するインタフェースがない場合は、Wifiのアドレスを返す。それも取得できない場合は null。
     */
    private InetAddress getLocalIpAddress(String inRemoteStrAddress) {
        // Resolves the camera address and converts it to numeric form. It then returns the first
        // address on a non-loopback interface that Util.isSameNetwork accepts, and falls back to
        // the Wi-Fi address.
        InetAddress remoteAddress;
        
        try {
            remoteAddress = InetAddress.getByName(inRemoteStrAddress);
        } catch (Exception e) {
            Log.e(TAG, "InetAddress.getByName(remoteAddress) failed. " + e);
            return null;
        }
        long[] remoteIp = new long[2];
        // The array is filled by Util, and the count it returns is passed with it to
        // isSameNetwork.
        int remoteIpCount = Util.getNumericIpAddress(remoteAddress, remoteIp);

        Enumeration<NetworkInterface> intfs = null;
        try {
            intfs = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            Log.e(TAG, "NetworkInterface.getNetworkInterfaces failed. " + e);
        }
        if (intfs != null) {
            while(intfs.hasMoreElements()) {
                NetworkInterface intf = intfs.nextElement();
                // isLoopback and getInterfaceAddresses need API 9; below that every interface is
                // passed over and the Wi-Fi fallback is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Apiバージョン 9 以上の場合
                    try {
                        if (intf.isLoopback()) {
                            continue;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "intf.isLoopback failed. " + e);
                        // An interface whose loopback test throws is skipped rather than aborting
                        // the search.
                        continue;
                    }
                    List<InterfaceAddress> addresses = intf.getInterfaceAddresses();
                    Iterator<InterfaceAddress> it = addresses.iterator();
                    while(it.hasNext()) {
                        InterfaceAddress addr = it.next();
                        if (Util.isSameNetwork(addr, remoteIp, remoteIpCount)) {
                            return addr.getAddress();
                        }
                    }
                }
            }
        }
        
        // 該当するものがなければ、Wifiのアドレスで試してみる。
        return Util.getWifiIpAddress(mApplicationContext);
    }

    // ////////////////////////////////////////////////////////////
    // HEARTBEAT
    // ////////////////////////////////////////////////////////////

    /** HeartBeat を送信する */
    private class HeartBeat {
        
        /**
         * Passed to each sendHeartBeat call, in milliseconds.
         */
        private static final int TIMEOUT = 15000; // 15秒

        /**
         * Number of consecutive failures at which the error is reported.
         */
        private static final int MAX_ERROR_COUNT = 4;
        
        private Timer mTimer;
        private int mErrorCount; 

        public HeartBeat() {
        }

        public void start() {
            // Does nothing while a timer exists; a new timer starts with the failure count reset
            // to zero.
            if (mTimer == null) {
                try {
                    mErrorCount = 0;
                    mTimer = new Timer();
                    // Runs at once, then with a fixed delay of 1000 ms on the Timer's own thread.
                    // A heartbeat that blocks for up to the 15 s timeout delays the next one.
                    mTimer.schedule(new TimerTask() {
                        public void run() {
                            taskMain();
                        }
                    }, 0, 1000);
                } catch (Exception e) {
                    Log.e(TAG, "Timer.schedule failed. " + e);
                }
            }
        }

        public void stop() {
            if (mTimer != null) {
                // cancel prevents later runs but does not interrupt a run in progress; a new start
                // creates a fresh Timer.
                mTimer.cancel();
                mTimer = null;
            }
        }

        /**
         * Only consecutive failures count, because a success resets the counter. For example,
         * fail, fail, success leaves 0. Four failures in a row report an error, and since the
         * counter is not reset, each further failure reports again.
         */
        private void taskMain() {
            CameraService service = mApplicationContext.getCameraService();
            if (service != null) {
                int result = service.sendHeartBeat(TIMEOUT);
                if (result != 0) {
                    Log.e(TAG, "sendHeartBeat failed.");
                    mErrorCount++;
                    if (mErrorCount >= MAX_ERROR_COUNT) {
                        // Checked again because a teardown may have unset the service while the
                        // heartbeat was blocked, and that failure should not be reported.
                        if (mApplicationContext.getCameraService() != null) {
                            onError("sendHeartBeat", result);
                        }
                    }
                }
                else if(mErrorCount > 0) {
                    mErrorCount = 0;
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////
    // HANDLER
    // ////////////////////////////////////////////////////////////

    private void onError(final String inCommand, final int inResult) {
        // Every error goes to the application with the failing call name and result code; it is
        // reached from the heartbeat timer thread as well as the caller's thread.
        mApplicationContext.onError(inCommand, inResult);
    }

}

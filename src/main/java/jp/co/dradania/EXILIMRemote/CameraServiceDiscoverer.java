/*
 * Tracks at most one camera advertised over DNS-SD under the two remote-view service types. A
 * dedicated thread opens or closes the ServiceDiscoverer in response to start and stop requests.
 * While discovery is open, the list listener adopts a service, keeps its name, IPv4 address, port
 * and TYP/MDL properties, and reports changes through onServiceFound and onServiceLost, which
 * subclasses implement. The thread starts in the constructor and sits idle until start is called.
 */
package jp.co.dradania.EXILIMRemote;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.jmdns.ServiceInfo;

/**
 * Camera のサービス情報を取得するクラス
 * 
 * @see ServiceDiscoverer
 */
public abstract class CameraServiceDiscoverer {

    /** タグ */
    private static final String TAG = "CameraServiceDiscoverer";

    /**
     * Camera Serviceのサービスタイプ。
     * サービスを取得するために、指定する。
     */
    public static final String IMAGE_PUSH_SERVICE_TYPE = "_image-push._tcp.local.";
    public static final String REMOTE_SHUTTER_SERVICE_TYPE = "_remote-shutter._tcp.local.";
    public static final String HTTP_SERVICE_TYPE = "_http._tcp.local.";
    public static final String REMOTE_VIEW_SERVICE_TYPE = "_remote-view._tcp.local.";
    public static final String REMOTE_VIEW_SERVICE_TYPE_OLD = "_remote_view._tcp.local.";
    public static final String GUPIX_SERVICE_TYPE = "gucam-http._tcp.local.";

    /**
     * IPv4 アドレスのバイト数。
     * {@linkplain InetAddress#getAddress()} の戻り値のサイズと比較する。
     */
    public static final int IPADDRESS_BYTES_COUNT = 4;

    /**
     * Only these two types are searched: the hyphenated remote-view type and its underscore form.
     */
    public static final String[] mServiceTypes = new String[] {
            REMOTE_VIEW_SERVICE_TYPE,
            REMOTE_VIEW_SERVICE_TYPE_OLD
    };

    /**
     * サービス検索の開始、終了の要求を処理するスレッド。
     */
    private ProcessRequestThread mThread;

    /**
     * サービスを検索するためのクラス
     */
    private ServiceDiscoverer mServiceDiscoverer;

    /** サービス名 */
    private String mName;

    /** IPアドレス */
    private String mAddress;

    /** ポート */
    private int mPort;

    /**
     * Holds only the "TYP" and "MDL" properties the record actually has; these are the keys
     * CameraConnectionManager.connectToCamera reads.
     */
    private HashMap<String, String> mInfo;

    /** サービスを検索しているかのステータス */
    private boolean mServiceDiscoveryStarted;

    /**
     * サービスの一覧が変化した時に呼ばれるリスナー
     */
    private ServiceDiscoverer.OnServiceListChangedListener mListener = new ServiceDiscoverer.OnServiceListChangedListener() {

        // With no service held, the first entry is adopted and the rest are ignored. Otherwise the
        // held one must still appear, matched by name, any host address and port. If it is gone,
        // loss is reported, then the first remaining entry is adopted.
        public void onServiceListChanged() {
            boolean found = false;
            List<ServiceInfo> services = mServiceDiscoverer.getServices();
            for (int i = 0; i < services.size(); i++) {
                ServiceInfo service = services.get(i);
                // mName が設定されている場合は、設定されているものとマッチするかを調べる。
                if (mName == null) {
                    // If this entry has no IPv4 address, nothing is adopted, and later entries are
                    // not tried in this call.
                    notifyServiceFound(service);
                    return;
                }
                if (equalsFoundedTo(service)) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                notifyServiceLost();
                if (services.size() > 0) {
                    // This adoption can also fail when the first entry has no IPv4 address,
                    // leaving no service held.
                    notifyServiceFound(services.get(0));
                }
            }
        }

    };

    /**
     * コンストラクター
     * 
     * @param inContext アプリケーションのコンテキスト
     */
    public CameraServiceDiscoverer(Context inContext) {
        // Created and started once per instance; later start and stop calls only change the
        // requested state.
        mServiceDiscoverer = new ServiceDiscoverer(inContext);
        mThread = new ProcessRequestThread();
        mThread.start();
    }

    /** サービスの取得を開始する */
    public void start() {
        mThread.doRequest(true);
    }

    /**
     * サービスの取得を終了する
     * 
     * @param waitToStop 使用されない。
     */
    public void stop(boolean waitToStop) {
        // Loss is reported right away on the caller's thread; closing discovery happens later on
        // the request thread.
        notifyServiceLost();
        mThread.doRequest(false);
    }

    /**
     * 現在見つかっているサービスを、改めて通知する。
     */
    public void notifyService() {
        // Repeats the last report for a held service without searching again; it does nothing
        // before discovery has opened.
        if (mServiceDiscoveryStarted && mName != null) {
            onServiceFound(mName, mAddress, mPort, mInfo);
        }
    }

    /**
     * 見つけたサービスの情報を保持し、通知する。
     * 
     * @param inService サービス情報を保持するオブジェクト
     */
    private void notifyServiceFound(ServiceInfo inService) {
        // The first host address that resolves to 4 bytes wins; unresolvable ones are logged and
        // skipped. If none qualifies, nothing is stored or reported.
        mAddress = null;
        for (String address : inService.getHostAddresses()) {
            Log.i(TAG, "service found: address=" + address);
            try {
                InetAddress inetAddress = InetAddress.getByName(address);
                if (inetAddress.getAddress().length == IPADDRESS_BYTES_COUNT) {
                    // IPv4 以外の場合は、それを使わない。
                    mAddress = address;
                    break;
                }
            } catch (Exception e) {
                Log.e(TAG, "InetAddress.getByName failed. " + e);
            }
        }
        if (mAddress != null) {
            mName = inService.getName();
            mPort = inService.getPort();

            String theTYP = inService.getPropertyString("TYP");
            String theMDL = inService.getPropertyString("MDL");

            mInfo = new HashMap<String, String>();
            if (theTYP != null) mInfo.put("TYP", theTYP);
            if (theMDL != null) mInfo.put("MDL", theMDL);
            
            onServiceFound(mName, mAddress, mPort, mInfo);
        }
    }

    /**
     * 現在見つかっているサービス情報をNULLにする。
     */
    private void notifyServiceLost() {
        // Reports only when a service is held, so repeated stops or losses produce one
        // onServiceLost.
        if (mName != null) {
            mName = null;
            onServiceLost();
        }
    }

    /**
     * 現在見つかっているサービスと、指定されたサービスが同じものかを調べる。
     * 
     * @param inService サービス情報を保持するオブジェクト
     * @return 指定されたサービスが、同じものの場合は、<code>true</code> を返す。
     */
    private boolean equalsFoundedTo(ServiceInfo inService) {
        // A match needs the same name and port, with the held address among the entry's host
        // addresses.
        return (inService.getName().equals(mName) && Arrays.asList(inService.getHostAddresses()).contains(mAddress) && inService.getPort() == mPort);
    }

    // ////////////////////////////////////////////////////////////
    // 通知用 protected メソッド
    // ////////////////////////////////////////////////////////////

    /**
     * サービスが見つかった時に、呼ばれる。
     * 
     * @param inName 名前
     * @param inAddress IPアドレス
     * @param inPort ポート
     * @param info 端末情報
     */
    protected abstract void onServiceFound(String inName, String inAddress, int inPort, HashMap<String, String> info);

    /**
     * 見つかっていたサービスが失われたとき、またはサービスの取得を終了したときに呼ばれる。
     * 
     * @see CameraServiceDiscoverer#stop(boolean)
     */
    protected abstract void onServiceLost();

    // ////////////////////////////////////////////////////////////
    // ServiceDiscovererを扱うためのスレッド
    // ////////////////////////////////////////////////////////////
    private class ProcessRequestThread extends Thread {

        /** サービスの取得、終了の情報を保持するメンバ */
        private boolean mIsRequestStart;

        /**
         * 処理を完了させるかを保持する。
         * finalizeを終了するために使用する。
         */
        private boolean mDone;

        /**
         * サービスを取得するか、終了するかを受け取る
         * 
         * @param inIsRequestStart サービスの取得、終了の情報を保持するメンバ
         */
        public synchronized void doRequest(boolean inIsRequestStart) {
            // Only the latest request is kept. For example, start followed by stop before the
            // thread wakes leaves just the stop, which does nothing if discovery was never opened.
            mIsRequestStart = inIsRequestStart;
            notify();
        }

        /**
         * ガベージ・コレクタによって呼び出され、スレッドを終了する
         */
        protected void finalize() throws Throwable {
            // Sets mDone and wakes the thread, then waits for run to return before finalizing.
            Log.e(TAG, "ProcessRequestThread.finalize:");
            synchronized (this) {
                mDone = true;
                notify();
            }
            try {
                join();
            } catch (Exception e) {
                Log.e(TAG, "join failed. " + e);
            }
            super.finalize();
        }

        /** サービスの取得が要求されているかを返す */
        private synchronized boolean isRequestStart() {
            return mIsRequestStart;
        }

        private synchronized void waitRequest() {
            try {
                // The request is compared again under the monitor, so a request made after the
                // check in run is not missed.
                if (mIsRequestStart == mServiceDiscoveryStarted && !mDone) {
                    wait();
                }
            } catch (Exception e) {
                Log.e(TAG, "wait failed. " + e);
            }
        }

        @Override
        public void run() {
            // Compares the requested state with the actual one. It opens discovery and adds the
            // listener on start, removes the listener and closes on stop, and otherwise waits.
            // Opening and closing therefore always happen on this thread, never on a caller's.
            while (mDone == false) {
                if (isRequestStart() && mServiceDiscoveryStarted == false) {
                    Log.i(TAG, "start request.");
                    mServiceDiscoverer.open(mServiceTypes);
                    mServiceDiscoverer.addOnServiceListChangedListener(mListener);
                    mServiceDiscoveryStarted = true;
                    Log.i(TAG, "started.");
                } else if (isRequestStart() == false && mServiceDiscoveryStarted) {
                    Log.i(TAG, "stop request.");
                    mServiceDiscoverer.removeOnServiceListChangedListener(mListener);
                    mServiceDiscoverer.close();
                    mServiceDiscoveryStarted = false;
                    Log.i(TAG, "stopped.");
                } else {
                    waitRequest();
                }
            }
        }
    };
}

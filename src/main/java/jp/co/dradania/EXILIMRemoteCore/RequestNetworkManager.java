/*
 * Keeps the process bound to a Wi-Fi network on API 21 and later. RemoteApp calls create and then
 * onCreate, which registers a receiver for Wi-Fi state broadcasts and issues a Wi-Fi network
 * request. Each later Wi-Fi connected broadcast releases the previous request and issues a new
 * one. The request's callback makes an available network the process default and records it in
 * mNetwork. RemoteApp reads mNetwork, together with IsRequestNetworkFailed, to decide whether the
 * device counts as connected. onTerminate unregisters both the receiver and the callback.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class RequestNetworkManager {
    private static final String TAG = RequestNetworkManager.class.getSimpleName();
    /**
     * Process-wide singleton; create must run before getInstance.
     */
    private static RequestNetworkManager sInstance = null;
    /**
     * Reflects only the latest requestNetwork call: true when it threw, false when the request was
     * issued.
     */
    private static boolean sIsRequestNetworkFailed = false;

    /**
     * Set only when setProcessDefaultNetwork succeeds and cleared by onLost. It stays null below
     * API 21 and before any Wi-Fi network is available.
     */
    private Network mNetwork;
    /**
     * The callback of the latest request; it is unregistered before the next request and at
     * onTerminate.
     */
    private ConnectivityManager.NetworkCallback mRequestNetworkCallback;

    private final Context mContext;
    private final NetworkStateChangedReceiver mNetworkStateChangedReceiver = new NetworkStateChangedReceiver();

    private RequestNetworkManager(Context inContext){
        mContext = inContext;
    }

    public static void create(Context inContext) {
        // Later calls are ignored, so the first context passed in is the one kept.
        if (sInstance == null) {
            sInstance = new RequestNetworkManager(inContext);
        }
    }

    public static RequestNetworkManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No RequestNetworkManager yet constructed");
        }
        return sInstance;
    }

    public static boolean IsRequestNetworkFailed(){
        return sIsRequestNetworkFailed;
    }

    public Network getNetwork(){
        return mNetwork;
    }

    public void onCreate() {
        //WiFi接続判別
        final IntentFilter theIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mNetworkStateChangedReceiver, theIntentFilter);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The first request skips the availability check that requestIfNetwork makes on later
            // connect events.
            requestNetwork(mContext, mRequestNetworkCallback = new RequestNetworkCallback());
        }
    }

    public void onTerminate() {
        // Expects onCreate to have registered the receiver; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        mContext.unregisterReceiver(mNetworkStateChangedReceiver);
        releaseRequest();
    }

    private void releaseRequest() {
        if (mRequestNetworkCallback != null) {
            try {
                ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mRequestNetworkCallback);
            } catch (final Exception e) {
                // The request was not issued, or requestNetwork failed.
                Log.w(TAG, "unregisterNetworkCallback: " + e);
            }
            // Cleared even when unregistering threw, so a second release does nothing.
            mRequestNetworkCallback = null;
        }
    }

    private void onChangedNetworkState(final NetworkInfo inNetworkInfo){
        // Broadcasts for non-WIFI network types, and WIFI states other than connected, change
        // nothing.
        if (inNetworkInfo.getTypeName().equals("WIFI")) {
            Log.v(TAG, "NETWORK_STATE_CHANGED: "+ inNetworkInfo.getDetailedState() + ", ExtraInfo: " + inNetworkInfo.getExtraInfo());

            if (inNetworkInfo.isConnected()) {
                Log.d(TAG, "NETWORK_STATE_CHANGED --> Connected " + inNetworkInfo);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Each WiFi connect event issues a new request with a new callback, in place of
                    // the previous one.
                    releaseRequest();
                    // The new callback is stored before it is known whether requestIfNetwork
                    // registers it, so the field may hold a callback that was never registered.
                    requestIfNetwork(mContext, mRequestNetworkCallback = new RequestNetworkCallback());
                }
            }
        }
    }

    class NetworkStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context inContext, final Intent inIntent) {
            final String theAction = inIntent.getAction();

            switch (theAction) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                // The receiver is registered for this one action, so the default branch only logs.
                NetworkInfo theNetworkInfo = (NetworkInfo)inIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(theNetworkInfo != null) {
                    onChangedNetworkState(theNetworkInfo);
                }
                break;
            default:
                Log.w(TAG, "Unknown action: \"" + theAction + "\"");
            }
        }
    }

    /**
     * WiFiNetworkを要求する。
     *
     * @Param Context
     * @Param NetworkCallback
     * @return boolean 要求した場合はtrue
     */
    private static boolean requestIfNetwork(final Context inContext,
            final ConnectivityManager.NetworkCallback inCallback) {
        boolean theResult = false;

        //API>=21のみ利用可能
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager theConnectivityManager = (ConnectivityManager)inContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo theNetworkInfo = theConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // WiFiのNetworkInfoが利用できない場合は、接続済みのNetworkInfoを探す
            Log.d(TAG, "requestNetwork: NetworkInfo=" + theNetworkInfo);
            // When no usable Wi-Fi info exists, the first connected network of any type stands in
            // for it.
            if (theNetworkInfo == null || !theNetworkInfo.isAvailable()) {
                Network[] theNetworkList = theConnectivityManager.getAllNetworks();
                for (Network theNetwork : theNetworkList) {
                    NetworkInfo theInfo = theConnectivityManager.getNetworkInfo(theNetwork);
                    Log.d(TAG, "getAllNetworks: NetworkInfo=" + theInfo);
                    if (theInfo != null && theInfo.isConnected()) {
                        theNetworkInfo = theInfo;
                        break;
                    }
                }
            }
            // For example, if the Wi-Fi info is null and a mobile network is connected and
            // available, the Wi-Fi request is still issued and true is returned.
            if (theNetworkInfo != null && theNetworkInfo.isAvailable()) {
                requestNetwork(inContext, inCallback);
                theResult = true;
            } else {
                theResult = false;
                Log.w(TAG, "NetworkInfo is null or not available" + theNetworkInfo);
            }
        }

        return theResult;
    }

    /**
     * WiFiNetworkを要求する。
     *
     * @Param Context
     * @Param NetworkCallback
     */
    private static void requestNetwork(Context inContext,
            final ConnectivityManager.NetworkCallback inCallback) {
        //API>=21のみ利用可能
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Log.d(TAG, "Will requestNetwork");
            final ConnectivityManager theConnectivityManager = (ConnectivityManager) inContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            try {
                // トランスポートタイプWiFiを指定する
                final NetworkRequest theRequest = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
                // The request asks for an unrestricted Wi-Fi transport, whatever network passed
                // the check in requestIfNetwork.
                theConnectivityManager.requestNetwork(theRequest,inCallback);
                sIsRequestNetworkFailed = false;
            }catch (final Exception e) {
                sIsRequestNetworkFailed = true;
                e.printStackTrace();
            }
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private class RequestNetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * 利用可能になったNetworkをプロセスのデフォルトNetworkに設定する。
         * @param network 利用可能な通信経路
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Rebinds only when the new network differs from the current process default. If
            // binding fails, mNetwork keeps its previous value.
            final Network theCurNetwork = ConnectivityManager.getProcessDefaultNetwork();
            if (theCurNetwork == null || !theCurNetwork.equals(network)) {
                if (ConnectivityManager.setProcessDefaultNetwork(network)) {
                    mNetwork = network;
                    Log.d(TAG, "Success setProcessDefaultNetwork(" + network + ")");
                } else {
                    Log.w(TAG, "Fail setProcessDefaultNetwork(" + network + ")");
                }
            }
        }

        @Override
        public void onLost(Network network) {
            // Clears the recorded network for any lost network, without checking that it matches
            // mNetwork.
            mNetwork = null;
        }
    }
}

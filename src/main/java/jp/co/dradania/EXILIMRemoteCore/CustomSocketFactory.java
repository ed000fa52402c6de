/*
 * Apache SocketFactory for plain http. On API 21 and later it creates sockets through the Network
 * held by RequestNetworkManager, so traffic goes over that network; otherwise it uses
 * PlainSocketFactory. connectSocket always delegates to PlainSocketFactory, which connects
 * whichever socket it is given.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

public class CustomSocketFactory implements SocketFactory {

    private static final String TAG = "CustomSocketFactory";

    private PlainSocketFactory mFactory;
    private Context mContext;

    public CustomSocketFactory(Context inContext) {
        mContext = inContext;
        mFactory = PlainSocketFactory.getSocketFactory();
    }

    public Socket createSocket() throws IOException {
        Socket theSocket = null;
        // The Network path needs both a Context and API 21 (LOLLIPOP); a null context falls back
        // to the plain factory.
        if (mContext != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theSocket = privateCreateSocket();
        } else {
            theSocket = mFactory.createSocket();
        }
        return theSocket;
    }

    public Socket connectSocket(final Socket inSocket,
                                final String host,
                                final int inPort,
                                final InetAddress inLocalAddress,
                                int inLocalPort,
                                final HttpParams inHttpParams) throws IOException, UnknownHostException, ConnectTimeoutException {
        // Connection, timeout and local binding all come from PlainSocketFactory using the given
        // HttpParams.
        return mFactory.connectSocket(inSocket, host, inPort, inLocalAddress, inLocalPort, inHttpParams);
    }

    @Override
    public boolean isSecure(final Socket inSocket)
            throws IllegalArgumentException {
        // Always false, matching the http scheme this factory is registered for.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Socket privateCreateSocket() throws IOException {
        // Log the available Wi-Fi networks
        ConnectivityManager theConnectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network theNetworks[] = theConnectivityManager.getAllNetworks();
        for (Network theNetwork : theNetworks) {
            // getNetworkCapabilities returns null for a network that is no longer known, hence the
            // null check.
            NetworkCapabilities theCapabilities =
                    theConnectivityManager.getNetworkCapabilities(theNetwork);
            if (theCapabilities != null && theCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.v(TAG, "Found network: " + theNetwork
                        + " which has NetworkCapabilities.TRANSPORT_WIFI");
            }
        }

        // Bind the socket to the requested network, if there is one
        Network theNetwork = RequestNetworkManager.getInstance().getNetwork();
        Socket theSocket = null;
        // A socket from Network.getSocketFactory sends its traffic over that network even when it
        // is not the default one. The socket is returned unconnected and is connected later in
        // connectSocket.
        if (theNetwork != null) {
            final javax.net.SocketFactory theFactory = theNetwork.getSocketFactory();
            theSocket = theFactory.createSocket();
        } else {
            theSocket = mFactory.createSocket();
        }
        return theSocket;
    }
}

/*
 * Apache DefaultHttpClient whose http scheme uses CustomSocketFactory, with the constructor's port
 * as that scheme's default.
 */
package jp.co.dradania.EXILIMRemoteCore;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class CustomHttpClient extends DefaultHttpClient {

    private Context mContext;
    private final int mPort;

    public CustomHttpClient(final Context inContext, final int inPort) {
        mContext = inContext;
        mPort = inPort;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry theRegistry = new SchemeRegistry();
        theRegistry.register(new Scheme("http", new CustomSocketFactory(mContext), mPort));
        return new SingleClientConnManager(getParams(), theRegistry);
    }
}

/*
 * Defines the binder interface through which the service side sends a response string and an event
 * name back to a client, and implements both ends of each call. The service side obtains a
 * callback with Stub.asInterface, and each method it calls either goes straight to the local
 * object or through Proxy. Proxy packs the descriptor token and one string into a parcel and sends
 * it one-way. onTransact on the receiving Stub checks the token, reads the string and calls the
 * matching abstract method. Both calls are one-way, so no reply is ever written or awaited.
 */
package com.talbeza.android.fullmieredummy.collabo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * FullmiereService（サービス）から呼び出し側に返す関数が定義されています。
 */
public interface IFullmiereCallback extends IInterface {

    public static abstract class Stub extends Binder implements IFullmiereCallback {
        /**
         * Proxy writes this token and onTransact checks it with enforceInterface, so both
         * processes must use exactly the same string.
         */
        private static final String DESCRIPTOR = "com.talbeza.android.fullmieredummy.collabo.IFullmiereCallback";
        /**
         * Both sides have to agree on these codes, so the order of the calls defines the protocol.
         */
        static final int TRANSACTION_response = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_receiveEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it, so
            // callers in the same process skip the proxy and the parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IFullmiereCallback interface, generating a proxy if needed.
         */
        public static IFullmiereCallback asInterface(IBinder obj) {
            // A null binder gives null. A binder from this process gives the object itself, and
            // any other binder is wrapped in a new Proxy on each call.
            IFullmiereCallback ret = null;
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof IFullmiereCallback) {
                    ret = (IFullmiereCallback) iin;
                } else {
                    ret = new Proxy(obj);
                }
            }

            return ret;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean ret = true;

            switch (code) {
            // This answers the standard descriptor query by writing the descriptor into the reply.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }

            case TRANSACTION_response: {
                // This throws SecurityException when the parcel carries a different token, so a
                // call meant for another interface never reaches response or receiveEvent.
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // Nothing goes into reply, because the proxy sends this call one-way and passes no
                // reply parcel.
                this.response(_arg0);
                break;
            }
            case TRANSACTION_receiveEvent: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                this.receiveEvent(_arg0);
                break;
            }
            default:
                // The superclass handles unknown codes and the remaining system codes.
                ret = super.onTransact(code, data, reply, flags);
                break;
            }

            return ret;
        }

        /**
         * IFullmiereCallbackのリモート呼び出し用プロキシ
         */
        private static class Proxy implements IFullmiereCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void response(String response) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(response);
                    // With FLAG_ONEWAY, transact returns without waiting for the receiver, so an
                    // exception thrown by the receiver's response does not reach the caller.
                    mRemote.transact(Stub.TRANSACTION_response, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel comes from a pool, and recycling it in finally returns it even
                    // when transact throws.
                    _data.recycle();
                }
            }

            @Override
            public void receiveEvent(String eventName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(eventName);
                    mRemote.transact(Stub.TRANSACTION_receiveEvent, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * FullmiereService（サービス）から呼び出し側にレスポンス値を返します。
     * 
     * @param response
     *            レスポンス値
     */
    void response(String response) throws RemoteException;

    /**
     * イベント通知を受け取る。
     * 
     * @param eventName
     *            イベント名。
     */
    void receiveEvent(String eventName) throws RemoteException;
}

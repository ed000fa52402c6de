/*
 * Defines the binder interface a client uses to register or unregister an IFullmiereCallback with
 * the service and to send it a string request. Stub.asInterface turns a binder into either the
 * local object or a Proxy. Proxy writes the descriptor token and arguments into a parcel, and
 * Stub.onTransact on the service side checks the token and dispatches to the abstract methods.
 * registerCallback and unregisterCallback are one-way. request blocks until the service returns a
 * boolean. Replies from the service travel back through the registered IFullmiereCallback.
 */
package com.talbeza.android.fullmieredummy.collabo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * FullmiereService（サービス）から提供されるIPCのメソッドが定義されています。
 */
public interface IFullmiereService extends IInterface {

    public static abstract class Stub extends Binder implements IFullmiereService {
        /**
         * Proxy and onTransact must use this same string, because enforceInterface rejects a
         * parcel whose token differs.
         */
        private static final String DESCRIPTOR = "com.talbeza.android.fullmieredummy.collabo.IFullmiereService";
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
        /**
         * The numbering depends on the order of the three calls, and client and service must be
         * built against the same order.
         */
        static final int TRANSACTION_request = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IFullmiereService interface, generating a proxy if needed.
         */
        public static IFullmiereService asInterface(IBinder obj) {
            // A null binder gives null, a binder in this process gives the object itself, and any
            // other binder gets a new Proxy.
            IFullmiereService ret = null;
            if (obj != null) {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                if (iin != null && iin instanceof IFullmiereService) {
                    ret = (IFullmiereService) iin;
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
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                break;
            }

            case TRANSACTION_registerCallback: {
                data.enforceInterface(DESCRIPTOR);
                // The callback arrives as a raw binder. A null binder turns into a null argument.
                // From another process each call builds a new Proxy, so unregisterCallback sees a
                // different wrapper object than registerCallback did, and the two can only be
                // matched through asBinder().
                IFullmiereCallback _arg0 = IFullmiereCallback.Stub.asInterface(data.readStrongBinder());
                this.registerCallback(_arg0);
                break;
            }
            case TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                IFullmiereCallback _arg0 = IFullmiereCallback.Stub.asInterface(data.readStrongBinder());
                this.unregisterCallback(_arg0);
                break;
            }
            case TRANSACTION_request: {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                boolean result = this.request(_arg0);
                // The status has to come before the result, because the proxy calls readException
                // before readInt.
                reply.writeNoException();
                // The boolean travels as an int, for example true as 1 and false as 0.
                reply.writeInt((result ? 0x01 : 0x00));
                break;
            }
            default:
                // Unknown codes and other system codes go to Binder's default handling.
                ret = super.onTransact(code, data, reply, flags);
                break;
            }

            return ret;
        }

        /**
         * IFullmiereServiceのリモート呼び出し用プロキシ
         */
        private static class Proxy implements IFullmiereService {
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
            public void registerCallback(IFullmiereCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder crosses the process boundary, and a null callback
                    // is sent as a null binder.
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    // Being one-way, this returns before the service has stored the callback, so a
                    // request sent right afterwards may be handled before registration is done.
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IFullmiereCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((callback != null ? callback.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean request(String payload) throws RemoteException {
                boolean ret = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(payload);
                    // Flags 0 makes this a synchronous call, so the caller blocks until the
                    // service writes its reply.
                    mRemote.transact(Stub.TRANSACTION_request, _data, _reply, 0);
                    // This rethrows an exception that the service recorded in the reply, and it
                    // also consumes the status that writeNoException wrote.
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Any nonzero int reads as true, so the value written as 1 becomes true.
                    ret = (_result != 0);
                } finally {
                    // Both pooled parcels are returned in finally, even when transact or a read
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return ret;
            }
        }
    }

    /**
     * FullMIERE（サービス）に、レスポンス値を受け取るコールバックを登録します。
     * コールバックを解除するには、unregisterCallback()を使ってください。<br />
     * 
     * @param callback
     *            FullMIERE（サービス）からのコールバック
     */
    void registerCallback(IFullmiereCallback callback) throws RemoteException;

    /**
     * 登録したコールバックを解除します。
     * 
     * @param callback
     *            FullMIERE（サービス）からのコールバック
     */
    void unregisterCallback(IFullmiereCallback callback) throws RemoteException;

    /**
     * FullMIERE（サービス）にデータを送ります。
     * 
     * @param payload
     *            送信データ
     * @return サービスからの戻り値
     */
    boolean request(String payload) throws RemoteException;
}

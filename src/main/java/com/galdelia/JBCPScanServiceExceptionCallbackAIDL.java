/*
 * Binder IPC contract for reporting an error code and a message to a callback, possibly in another
 * process. The receiver extends Stub and implements onCatchException. A sender gets an instance
 * from Stub.asInterface, which returns the local object when the binder lives in this process and
 * a Proxy otherwise. The Proxy writes the interface token, the int code and the string message, in
 * that order, and onTransact reads them back in the same order before calling the implementation.
 */
package com.galdelia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface JBCPScanServiceExceptionCallbackAIDL extends IInterface {
    void onCatchException(int code, String errMessage) throws RemoteException;

    public static abstract class Stub extends Binder implements JBCPScanServiceExceptionCallbackAIDL {
        private static final String DESCRIPTOR = "com.galdelia.JBCPScanServiceExceptionCallbackAIDL";
        /**
         * Must match between the Proxy and onTransact; it equals IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_onCatchException = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static JBCPScanServiceExceptionCallbackAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return iface != null && iface instanceof JBCPScanServiceExceptionCallbackAIDL?(JBCPScanServiceExceptionCallbackAIDL)iface:new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch(code) {
                case TRANSACTION_onCatchException:
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    // A null message written by the Proxy reads back as null here.
                    String _arg1 = data.readString();
                    this.onCatchException(_arg0, _arg1);
                    // No return value is sent; the reply holds only the marker that lets the
                    // caller's readException pass.
                    reply.writeNoException();
                    result = true;
                    break;
                // Replies with the descriptor so a caller can check which interface it reached.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                default:
                    result = super.onTransact(code, data, reply, flags);
            }

            return result;
        }

        private static class Proxy implements JBCPScanServiceExceptionCallbackAIDL {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onCatchException(int code, String errMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(errMessage);
                    // Flags 0 make this a blocking call: the sender waits until onCatchException
                    // returns or fails remotely.
                    this.mRemote.transact(Stub.TRANSACTION_onCatchException, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}

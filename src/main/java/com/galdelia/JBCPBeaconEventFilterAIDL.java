/*
 * Binder IPC contract for one synchronous call that passes a BeaconEvent to a filter and gets back
 * a boolean. The receiving side extends Stub and implements filterBeaconEvent. Callers get an
 * instance through Stub.asInterface, which returns either that local object or a Proxy around a
 * remote binder. The Proxy writes the interface token, a 1 or 0 presence flag and then the event.
 * onTransact checks the token, reads the same fields in the same order, calls the implementation
 * and writes the boolean back as 1 or 0, so both sides must change together.
 */
package com.galdelia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdelia.service.BeaconEvent;

public interface JBCPBeaconEventFilterAIDL extends IInterface {
    boolean filterBeaconEvent(BeaconEvent beaconEvent) throws RemoteException;

    public static abstract class Stub extends Binder implements JBCPBeaconEventFilterAIDL {
        private static final String DESCRIPTOR = "com.galdelia.JBCPBeaconEventFilterAIDL";
        /**
         * Code 1 equals IBinder.FIRST_CALL_TRANSACTION; the Proxy sends it and onTransact
         * dispatches on it, so the two must match.
         */
        static final int TRANSACTION_filterBeaconEvent = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder living in this process returns its own
         * implementation, so calls skip parceling; any other binder is wrapped in a new Proxy.
         */
        public static JBCPBeaconEventFilterAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                return iface != null && iface instanceof JBCPBeaconEventFilterAIDL?(JBCPBeaconEventFilterAIDL)iface:new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch(code) {
                case TRANSACTION_filterBeaconEvent:
                    data.enforceInterface(DESCRIPTOR);
                    BeaconEvent _arg0;
                    // A 0 flag means the caller passed null and no event body follows, so the
                    // implementation receives null.
                    if (0 != data.readInt()) {
                        _arg0 = BeaconEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }

                    boolean _result = this.filterBeaconEvent(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result?1:0);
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

        private static class Proxy implements JBCPBeaconEventFilterAIDL {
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

            public boolean filterBeaconEvent(BeaconEvent beaconEvent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean _result;
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (beaconEvent != null) {
                        _data.writeInt(1);
                        beaconEvent.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.mRemote.transact(Stub.TRANSACTION_filterBeaconEvent, _data, _reply, 0);
                    // Rethrows an exception that the remote implementation reported, before the
                    // boolean is read.
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}

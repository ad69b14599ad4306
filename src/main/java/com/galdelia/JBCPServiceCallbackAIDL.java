/*
 * Carries scan-service reports back across a binder. The service holds this interface as received
 * through setCallback on the scan service. Each Proxy call writes a token and the arguments into a
 * Parcel and waits for the reply; the receiving Stub subclass reads them back in onTransact and
 * calls the matching method. Beacon events travel as a flag int followed by the event body,
 * strings and ints travel in the order written, and no method returns anything beyond a successful
 * reply header.
 */
package com.galdelia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galdelia.service.BeaconEvent;

/**
 * Binder callback through which the scan service reports fired events, detected beacons,
 * notifications and log results to JBCPManager.
 */
public interface JBCPServiceCallbackAIDL extends IInterface {
    void onFireEvent(String jsonStrEvent) throws RemoteException;

    void targetBeaconDetected(BeaconEvent event) throws RemoteException;

    void nonTargetBeaconDetected(BeaconEvent event) throws RemoteException;

    void serviceNotification(String message) throws RemoteException;

    void onLogSend(int code, int count, String message) throws RemoteException;

    /**
     * Base for the receiving side; each case checks the token itself, so unknown codes fall to the
     * default branch without an interface check.
     */
    public static abstract class Stub extends Binder implements JBCPServiceCallbackAIDL {
        private static final String DESCRIPTOR = "com.galdelia.JBCPServiceCallbackAIDL";
        /**
         * Codes 1 to 5 must match between the onTransact cases and the Proxy methods; there is no
         * range check here, so a new code needs its own case.
         */
        static final int TRANSACTION_onFireEvent = 1;
        static final int TRANSACTION_targetBeaconDetected = 2;
        static final int TRANSACTION_nonTargetBeaconDetected = 3;
        static final int TRANSACTION_serviceNotification = 4;
        static final int TRANSACTION_onLogSend = 5;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static JBCPServiceCallbackAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                // A local object under this descriptor is returned as is, so in-process calls skip
                // marshalling and receive the sender's own event objects.
                return (iface != null && iface instanceof JBCPServiceCallbackAIDL) ? (JBCPServiceCallbackAIDL) iface : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onFireEvent:
                    data.enforceInterface(DESCRIPTOR);
                    this.onFireEvent(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_targetBeaconDetected:
                    data.enforceInterface(DESCRIPTOR);
                    // Flag 0 yields a null event, matching what withEvent writes when the sender
                    // passes null.
                    this.targetBeaconDetected(0 != data.readInt() ? BeaconEvent.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_nonTargetBeaconDetected:
                    data.enforceInterface(DESCRIPTOR);
                    this.nonTargetBeaconDetected(0 != data.readInt() ? BeaconEvent.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_serviceNotification:
                    data.enforceInterface(DESCRIPTOR);
                    this.serviceNotification(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLogSend:
                    data.enforceInterface(DESCRIPTOR);
                    // The two ints are read into locals first so the order matches the Proxy's
                    // writes: code, then count, then message.
                    int _code = data.readInt();
                    int _count = data.readInt();
                    this.onLogSend(_code, _count, data.readString());
                    reply.writeNoException();
                    return true;
                // Descriptor query from the framework, answered without an interface check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Sending side, used when the callback binder belongs to another process.
         */
        private static class Proxy implements JBCPServiceCallbackAIDL {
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

            public void onFireEvent(String jsonStrEvent) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                _data.writeString(jsonStrEvent);
                // Blocks until the receiving side has run onFireEvent, because the call is not
                // one-way.
                call(TRANSACTION_onFireEvent, _data);
            }

            public void targetBeaconDetected(BeaconEvent event) throws RemoteException {
                call(TRANSACTION_targetBeaconDetected, withEvent(event));
            }

            public void nonTargetBeaconDetected(BeaconEvent event) throws RemoteException {
                call(TRANSACTION_nonTargetBeaconDetected, withEvent(event));
            }

            public void serviceNotification(String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                _data.writeString(message);
                call(TRANSACTION_serviceNotification, _data);
            }

            public void onLogSend(int code, int count, String message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                _data.writeInt(code);
                _data.writeInt(count);
                _data.writeString(message);
                call(TRANSACTION_onLogSend, _data);
            }

            /**
             * A leading int tells whether an event follows, as onTransact reads it.
             */
            private Parcel withEvent(BeaconEvent event) {
                // Shared by the two beacon methods so that both use the layout onTransact reads.
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                if (event != null) {
                    _data.writeInt(1);
                    event.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                return _data;
            }

            private void call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception reported by the receiver; the reply carries nothing
                    // else, so it is released right here.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled whether or not the call failed, so a Parcel passed
                    // in must not be used afterwards.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

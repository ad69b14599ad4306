/*
 * Defines the scan service's binder contract and the marshalling for both directions. A caller
 * gets an implementation through Stub.asInterface. Inside the same process this is the service
 * object itself; across processes it is a Proxy that writes each argument into a Parcel and sends
 * it by transaction code. On the service side, Stub.onTransact reads the arguments back in the
 * same order, calls the matching method, and writes a reply header that the Proxy checks before it
 * reads any result. Every argument layout and code used by Proxy must match what onTransact reads,
 * so both sides must change together.
 */
package com.galdelia;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.galdelia.aws.ActivationInfo;
import com.galdelia.service.JBCPServiceParameter;

/**
 * Binder interface of the scan service, called by JBCPManager.
 */
public interface JBCPServiceAIDL extends IInterface {
    void setCallback(JBCPServiceCallbackAIDL callback) throws RemoteException;

    void setExceptionCallback(JBCPScanServiceExceptionCallbackAIDL callback) throws RemoteException;

    void setBeaconEventFilter(JBCPBeaconEventFilterAIDL filter) throws RemoteException;

    void sendActivationInfo(ActivationInfo activationInfo) throws RemoteException;

    void updateEvent() throws RemoteException;

    void setAdditionalLog(String logValue) throws RemoteException;

    void setScanParameter(JBCPServiceParameter parameter) throws RemoteException;

    void setPartitionKey(String partitionKey) throws RemoteException;

    /**
     * @return 0 on success, otherwise an error code
     */
    int startScan() throws RemoteException;

    void stopScan() throws RemoteException;

    void removeCallback() throws RemoteException;

    Location getLastLocation() throws RemoteException;

    /**
     * Base for the service implementation: subclasses supply the twelve interface methods and
     * inherit the dispatch of incoming transactions.
     */
    public static abstract class Stub extends Binder implements JBCPServiceAIDL {
        /**
         * Interface token that every Proxy call writes first and that enforceInterface checks; a
         * caller sending a different string is rejected before any argument is read.
         */
        private static final String DESCRIPTOR = "com.galdelia.JBCPServiceAIDL";
        /**
         * Transaction codes run from 1 to 12 without gaps. onTransact treats any code outside the
         * first and last as unknown, so a new method needs a code above 12 and the upper bound of
         * that check moved to it.
         */
        static final int TRANSACTION_setCallback = 1;
        static final int TRANSACTION_setExceptionCallback = 2;
        static final int TRANSACTION_setBeaconEventFilter = 3;
        static final int TRANSACTION_sendActivationInfo = 4;
        static final int TRANSACTION_updateEvent = 5;
        static final int TRANSACTION_setAdditionalLog = 6;
        static final int TRANSACTION_setScanParameter = 7;
        static final int TRANSACTION_setPartitionKey = 8;
        static final int TRANSACTION_startScan = 9;
        static final int TRANSACTION_stopScan = 10;
        static final int TRANSACTION_removeCallback = 11;
        static final int TRANSACTION_getLastLocation = 12;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when the binder stays in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder living in this process is returned as the local object; any other binder is
         * wrapped in a Proxy.
         */
        public static JBCPServiceAIDL asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
                // The instanceof test covers a local object registered under this descriptor that
                // does not implement the interface; such an object is wrapped in a Proxy instead
                // of being cast.
                return (iface != null && iface instanceof JBCPServiceAIDL) ? (JBCPServiceAIDL) iface : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Answers the framework's descriptor query before any interface check, because that
            // request carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1..12 are passed to Binder's default handling and never reach
            // enforceInterface.
            if (code < TRANSACTION_setCallback || code > TRANSACTION_getLastLocation) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads past the token written by Proxy.begin and rejects a mismatched caller, so the
            // argument reads below start at the right offset.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setCallback:
                    // A null binder from the caller arrives as null, because asInterface maps null
                    // to null; implementations must accept it.
                    this.setCallback(JBCPServiceCallbackAIDL.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setExceptionCallback:
                    this.setExceptionCallback(JBCPScanServiceExceptionCallbackAIDL.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setBeaconEventFilter:
                    this.setBeaconEventFilter(JBCPBeaconEventFilterAIDL.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_sendActivationInfo:
                    // The flag int written by writeParcelable decides between creating the object
                    // and passing null; for example, a Proxy sending null writes 0 and no body.
                    this.sendActivationInfo(0 != data.readInt() ? ActivationInfo.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_updateEvent:
                    this.updateEvent();
                    break;
                case TRANSACTION_setAdditionalLog:
                    this.setAdditionalLog(data.readString());
                    break;
                case TRANSACTION_setScanParameter:
                    this.setScanParameter(0 != data.readInt() ? JBCPServiceParameter.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_setPartitionKey:
                    this.setPartitionKey(data.readString());
                    break;
                case TRANSACTION_startScan:
                    // Only startScan and getLastLocation return values, so they write their own
                    // reply and return early instead of reaching the shared reply below.
                    int _result = this.startScan();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_stopScan:
                    this.stopScan();
                    break;
                case TRANSACTION_removeCallback:
                    this.removeCallback();
                    break;
                case TRANSACTION_getLastLocation:
                    Location _location = this.getLastLocation();
                    reply.writeNoException();
                    // A null location is sent as a single 0 int, which the Proxy turns back into
                    // null.
                    writeParcelable(reply, _location);
                    return true;
            }
            // Every void method ends here with a successful reply header and nothing else, which
            // Proxy.call consumes with readException.
            reply.writeNoException();
            return true;
        }

        /**
         * A leading int tells whether a value follows: 0 means null.
         */
        static void writeParcelable(Parcel parcel, Parcelable value) {
            // Proxy uses this for arguments and onTransact uses it for the location reply, so both
            // directions share one layout.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        /**
         * Client side, used when the service lives in another process; it holds only the remote
         * binder and keeps no state of its own.
         */
        private static class Proxy implements JBCPServiceAIDL {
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

            /**
             * Every outgoing Parcel starts with the interface token, which onTransact checks
             * before it reads arguments.
             */
            private Parcel begin() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(Stub.DESCRIPTOR);
                return _data;
            }

            /**
             * Sends the call and returns the reply, positioned after the exception header. The
             * caller recycles the reply.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 makes the call synchronous, so the reply is filled by the time
                    // transact returns.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception that the service wrote into the reply header and
                    // leaves the read position at the first result value.
                    _reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here because the caller never receives it;
                    // on success, ownership of the reply passes to the caller.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request Parcel is recycled in every case, so callers must not touch it
                    // after passing it in.
                    _data.recycle();
                }
                return _reply;
            }

            private void callVoid(int code, Parcel _data) throws RemoteException {
                // Replies of void methods carry nothing after the header, so they are released at
                // once.
                call(code, _data).recycle();
            }

            /**
             * Sends an interface as its binder; null stays null.
             */
            private void callWithBinder(int code, IInterface value) throws RemoteException {
                Parcel _data = begin();
                // The service side reads this with readStrongBinder and rebuilds the interface
                // through the matching Stub.asInterface.
                _data.writeStrongBinder(value != null ? value.asBinder() : null);
                callVoid(code, _data);
            }

            public void setCallback(JBCPServiceCallbackAIDL callback) throws RemoteException {
                callWithBinder(TRANSACTION_setCallback, callback);
            }

            public void setExceptionCallback(JBCPScanServiceExceptionCallbackAIDL callback) throws RemoteException {
                callWithBinder(TRANSACTION_setExceptionCallback, callback);
            }

            public void setBeaconEventFilter(JBCPBeaconEventFilterAIDL filter) throws RemoteException {
                callWithBinder(TRANSACTION_setBeaconEventFilter, filter);
            }

            public void sendActivationInfo(ActivationInfo activationInfo) throws RemoteException {
                Parcel _data = begin();
                writeParcelable(_data, activationInfo);
                callVoid(TRANSACTION_sendActivationInfo, _data);
            }

            public void updateEvent() throws RemoteException {
                callVoid(TRANSACTION_updateEvent, begin());
            }

            public void setAdditionalLog(String logValue) throws RemoteException {
                Parcel _data = begin();
                _data.writeString(logValue);
                callVoid(TRANSACTION_setAdditionalLog, _data);
            }

            public void setScanParameter(JBCPServiceParameter parameter) throws RemoteException {
                Parcel _data = begin();
                writeParcelable(_data, parameter);
                callVoid(TRANSACTION_setScanParameter, _data);
            }

            public void setPartitionKey(String partitionKey) throws RemoteException {
                Parcel _data = begin();
                _data.writeString(partitionKey);
                callVoid(TRANSACTION_setPartitionKey, _data);
            }

            public int startScan() throws RemoteException {
                Parcel _reply = call(TRANSACTION_startScan, begin());
                try {
                    // Reads the int that onTransact writes after the reply header; 0 means
                    // success.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            public void stopScan() throws RemoteException {
                callVoid(TRANSACTION_stopScan, begin());
            }

            public void removeCallback() throws RemoteException {
                callVoid(TRANSACTION_removeCallback, begin());
            }

            public Location getLastLocation() throws RemoteException {
                Parcel _reply = call(TRANSACTION_getLastLocation, begin());
                try {
                    // Mirrors writeParcelable: a flag of 0 gives null, and any other value is
                    // followed by a Location body.
                    return 0 != _reply.readInt() ? Location.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                }
            }
        }
    }
}

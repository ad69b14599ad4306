/*
 * Runs beacon scanning on behalf of JBCPManager, which drives it through the binder. The binder
 * stores the callbacks, the filter, the activation info, the log settings and the scan parameters.
 * startScan then builds an EventLog, optional GPS tracking and a ServiceBeaconEventManager from
 * them. Readings flow from that manager to the bound callback as copies, and area changes go into
 * EventManager, whose matches come back through fireEvent to the callback and the event log. Event
 * definitions are loaded from an encrypted stored file and fetched on a background thread when
 * none is stored. setScanParameter must precede startScan for logging to exist.
 */
package com.galdelia.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galdelia.JBCPBeaconEventFilterAIDL;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.JBCPScanServiceExceptionCallbackAIDL;
import com.galdelia.JBCPServiceAIDL;
import com.galdelia.JBCPServiceCallbackAIDL;
import com.galdelia.aws.Activation;
import com.galdelia.aws.ActivationInfo;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.aws.EventLog;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.io.File;
import java.util.ArrayList;

/**
 * ビーコンのスキャン、イベントの発火、ログ送信を行うサービスです。JBCPManager がバインドして
 * JBCPServiceAIDL 経由で操作します。
 */
public class JBCPScanService extends Service {
    private static final String TAG = "JBCPScanService";

    /**
     * Set and cleared through the binder. toCallback reads it once into a local, so clearing it
     * between the null check and the call does no harm.
     */
    private JBCPServiceCallbackAIDL callback;
    private JBCPScanServiceExceptionCallbackAIDL exceptionCallback;
    /**
     * Kept so that a scan started later receives the filter as well.
     */
    private JBCPBeaconEventFilterAIDL beaconEventFilter;
    /**
     * These three values are kept so the EventLog created in startScan can be given them.
     */
    private ActivationInfo activationInfo;
    private String additionalLog;
    private String partitionKey;
    private JBCPServiceParameter parameter;

    /**
     * Created in onCreate and kept for the service's whole life, so loaded definitions survive
     * stop and start.
     */
    private EventManager eventManager;
    /**
     * Null while not scanning. startScan and stopScanning use null as the "not scanning" test.
     */
    private BeaconEventManager beaconEventManager;
    /**
     * Stays null until a startScan runs with parameters set. It is not cleared when scanning
     * stops.
     */
    private EventLog eventLog;

    @Override
    public void onCreate() {
        super.onCreate();
        // Matches found by EventManager are routed to fireEvent, which informs the callback and
        // writes the log.
        eventManager = new EventManager(new FireEventListener() {
            @Override
            public void onEvent(BeaconEvent beaconEvent, Event event) {
                fireEvent(beaconEvent, event);
            }
        });
        // No definitions until a scan starts or updateEvent: every beacon counts as non-target.
        eventManager.parseJsonEvents("[]");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops the scan and GPS before the service goes away.
        stopScanning();
        super.onDestroy();
    }

    private final JBCPServiceAIDL.Stub binder = new JBCPServiceAIDL.Stub() {
        @Override
        public void setCallback(JBCPServiceCallbackAIDL pCallback) {
            callback = pCallback;
        }

        @Override
        public void setExceptionCallback(JBCPScanServiceExceptionCallbackAIDL pCallback) {
            exceptionCallback = pCallback;
        }

        @Override
        public void setBeaconEventFilter(JBCPBeaconEventFilterAIDL filter) {
            beaconEventFilter = filter;
            // If a scan is running, the new filter takes effect at once; otherwise startScan
            // attaches it.
            if (beaconEventManager != null) {
                beaconEventManager.setJBCPBeaconEventFilterAIDL(filter);
            }
        }

        @Override
        public void sendActivationInfo(ActivationInfo info) {
            activationInfo = info;
            // Applied immediately if a log exists; startScan passes the stored value to any log
            // created later.
            if (eventLog != null) {
                eventLog.setActivationInfo(info);
            }
        }

        @Override
        public void updateEvent() {
            // True means stored definitions were parsed, so no network fetch is needed.
            if (loadEvents()) {
                return;
            }
            // Nothing stored yet: fetch from the server off the caller's thread, then load.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DynamoDbAccess.open(getApplicationContext(), JBCPManager.getManager(), Activation.getInstance());
                    // If the update fails, the error goes to the exception callback, but
                    // loadEvents still runs so any definitions present in the file are used.
                    JBCPException error = DynamoDbAccess.updateEventData();
                    if (error != null) {
                        notifyException(error.getCode(), error.getMessage());
                    }
                    loadEvents();
                }
            }).start();
        }

        @Override
        public void setAdditionalLog(String logValue) {
            additionalLog = logValue;
            if (eventLog != null) {
                eventLog.setAdditionalLog(logValue);
            }
        }

        @Override
        public void setScanParameter(JBCPServiceParameter p) {
            // Kept for startScan, which uses logStorageDir and maxStorageSize. The other values go
            // into JBCPManager's static fields, shared by all code in this process that reads
            // them.
            parameter = p;
            JBCPManager.BASE_TX_POWER = p.baseTxPower;
            JBCPManager.DISTANCE_IMMEDIATE = p.distanceImmediate;
            JBCPManager.DISTANCE_NEAR = p.distanceNear;
            JBCPManager.DISTANCE_FAR = p.distanceFar;
            JBCPManager.SCAN_MODE = p.scanMode;
            JBCPManager.GPS_INTERVAL = p.gpsInterval;
            JBCPManager.GPS_DISTANCE = p.gpsDistance;
            JBCPManager.DISTANCE_CALCULATION_TYPE = p.distanceCalculationType;
            JBCPManager.setPackageName(p.packageName);
            JBCPManager.setProxy(p.proxyUrl, p.proxyPort);
        }

        @Override
        public void setPartitionKey(String key) {
            partitionKey = key;
        }

        @Override
        public int startScan() {
            // Returns 0 on success or if a scan is already running. A device without Bluetooth
            // gets a null adapter and the "not supported" code; a disabled adapter gets the "not
            // enabled" code.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return UtilMessage.BLUETOOTH_LE_NOT_SUPPORTED.getCode();
            } else if (!adapter.isEnabled()) {
                return UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getCode();
            }
            // A second start while scanning changes nothing, so changed settings apply only after
            // stopScan and a new startScan.
            if (beaconEventManager != null) {
                return 0;
            }
            // The definitions stored by the latest update, which may have run while unbound.
            loadEvents();
            // Without parameters no log is created and fired events are not logged. Each start
            // replaces any previous EventLog with a new one.
            if (parameter != null) {
                eventLog = new EventLog(new File(parameter.logStorageDir), parameter.maxStorageSize,
                        new EventLog.EventLogListener() {
                            @Override
                            public void onSend(final int code, final int count, final Exception e) {
                                toCallback(new RemoteCall() {
                                    public void call(JBCPServiceCallbackAIDL cb) throws RemoteException {
                                        // No exception gives an empty string. String.valueOf turns
                                        // a null message into "null" instead of failing.
                                        cb.onLogSend(code, count, e == null ? "" : String.valueOf(e.getMessage()));
                                    }
                                });
                            }
                        }, "Service");
                eventLog.setActivationInfo(activationInfo);
                eventLog.setAdditionalLog(additionalLog);
                eventLog.setPartitionKey(partitionKey);
            }
            // GPS tracking starts only for a positive interval, normally the one copied in by
            // setScanParameter.
            if (JBCPManager.GPS_INTERVAL > 0) {
                GpsManager.initGpsManager(getApplicationContext()).start();
            }
            // The filter is attached before start so the first readings are already filtered.
            beaconEventManager = new ServiceBeaconEventManager(eventManager);
            beaconEventManager.setJBCPBeaconEventFilterAIDL(beaconEventFilter);
            beaconEventManager.start();
            notifyService("JBCPScanService scan was started");
            return 0;
        }

        @Override
        public void stopScan() {
            stopScanning();
        }

        @Override
        public void removeCallback() {
            callback = null;
            exceptionCallback = null;
        }

        @Override
        public Location getLastLocation() {
            return GpsManager.getlastGpsLocation();
        }
    };

    private void stopScanning() {
        // Does nothing when not scanning. Otherwise the manager is dropped so a later startScan
        // builds a new one.
        if (beaconEventManager != null) {
            beaconEventManager.stop();
            beaconEventManager = null;
            GpsManager.initGpsManager(getApplicationContext()).stop();
            notifyService("JBCPScanService scan was stopped");
        }
    }

    /**
     * 保存済のイベント定義を読み込みます。
     * @return 定義が保存されていて読み込めた場合true
     */
    private boolean loadEvents() {
        // readFile returns null for a missing or unreadable file, and decrypt returns null for
        // that or for bad data. False therefore covers "no file", "undecryptable" and "rejected by
        // parseJsonEvents".
        String events = Util.decrypt(Util.readFile(this, DynamoDbAccess.EVENTS_DATA_FILE));
        return events != null && eventManager.parseJsonEvents(events);
    }

    private void fireEvent(BeaconEvent beaconEvent, final Event event) {
        toCallback(new RemoteCall() {
            public void call(JBCPServiceCallbackAIDL cb) throws RemoteException {
                // The callback receives the hit event as JSON text.
                cb.onFireEvent(event.makeHitEvent().toString());
            }
        });
        if (eventLog != null) {
            // The log is opened, written and stopped again around each single fired event.
            eventLog.start();
            eventLog.fireEventLog(event, beaconEvent);
            eventLog.stop();
        }
    }

    private void notifyService(final String message) {
        toCallback(new RemoteCall() {
            public void call(JBCPServiceCallbackAIDL cb) throws RemoteException {
                cb.serviceNotification(message);
            }
        });
    }

    private interface RemoteCall {
        void call(JBCPServiceCallbackAIDL callback) throws RemoteException;
    }

    /**
     * Calls the manager's callback when one is set; a failed call is only logged.
     */
    private void toCallback(RemoteCall remoteCall) {
        // Taken once so that a concurrent removeCallback cannot null the field between the check
        // and the call.
        JBCPServiceCallbackAIDL cb = callback;
        try {
            if (cb != null) {
                remoteCall.call(cb);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "callback", e);
        }
    }

    private void notifyException(int code, String message) {
        try {
            // A failed delivery is only logged, like in toCallback.
            if (exceptionCallback != null) {
                exceptionCallback.onCatchException(code, message);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "onCatchException", e);
        }
    }

    /**
     * 分析結果をコールバックとイベント定義へ渡す BeaconEventManager です。
     */
    private class ServiceBeaconEventManager extends BeaconEventManager {
        ServiceBeaconEventManager(EventManager pEventManager) {
            super(pEventManager);
        }

        @Override
        public void catchBeaconEventManagerException(JBCPException e) {
            notifyException(e.getCode(), e.getMessage());
        }

        @Override
        public void onTargetBeaconEventDetection(BeaconEvent ev) {
            // The callback gets a snapshot of its own, separate from the manager's event object.
            final BeaconEvent copy = ev.copy();
            toCallback(new RemoteCall() {
                public void call(JBCPServiceCallbackAIDL cb) throws RemoteException {
                    cb.targetBeaconDetected(copy);
                }
            });
        }

        @Override
        public void onNonTargetBeaconEventDetection(BeaconEvent ev) {
            final BeaconEvent copy = ev.copy();
            toCallback(new RemoteCall() {
                public void call(JBCPServiceCallbackAIDL cb) throws RemoteException {
                    cb.nonTargetBeaconDetected(copy);
                }
            });
        }

        @Override
        public void onBeaconEventAreaChangeDetection(ArrayList<BeaconEvent> list) {
            // Area changes are matched against the event definitions; any match returns through
            // fireEvent.
            eventManager.scanEventDefinition(list);
        }
    }
}

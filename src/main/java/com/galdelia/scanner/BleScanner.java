/*
 * Runs a Bluetooth LE scan, turns each beacon advertisement into a BeaconEvent with an estimated
 * distance and location, and buffers the events until a caller drains them. start() checks the
 * adapter, registers a callback and reports any failure to the ScanResultListener instead of
 * throwing. The callback routes single and batch results through onResult, which stops the scan
 * once the listener says not to continue. Callers take the buffered events with clearAndGetEvents;
 * the buffer has its own lock, separate from the one that guards start and stop.
 */
package com.galdelia.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.location.Location;

import com.galdelia.BleScannerException;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.BeaconEventManager;
import com.galdelia.service.GpsManager;
import com.galdelia.util.Util;
import com.galdelia.util.UtilMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * BLEのiBeacon広告を受信し、BeaconEventとして溜めるクラス
 */
public class BleScanner {
    private static final String TAG = "BleScanner";
    // iBeaconのManufacturer Data: Apple(0x004C)、種別0x02、長さ0x15(21バイト)
    private static final int APPLE_COMPANY_ID = 0x004C;
    /**
     * 2 header bytes, 16 for the UUID, 2 each for major and minor, and 1 for measured power make
     * 23 bytes.
     */
    private static final int IBEACON_LENGTH = 23;

    /**
     * スキャン継続の判定と例外の通知先
     */
    public interface ScanResultListener {
        boolean needContinue();

        void catchException(BleScannerException e);
    }

    private final ScanResultListener listener;
    /**
     * Shared by the scan callback and the draining caller, so every access locks the list itself;
     * it grows until it is drained.
     */
    private final ArrayList<BeaconEvent> events = new ArrayList<BeaconEvent>();
    /**
     * Kept after stop() for reuse; a null scanCallback marks the scan as not running.
     */
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;

    private BleScanner(ScanResultListener listener) {
        this.listener = listener;
    }

    public static BleScanner createBleScanner(ScanResultListener listener) {
        return new BleScanner(listener);
    }

    /**
     * JBCPManager.SCAN_MODE のモードでスキャンを開始します。失敗はリスナーへ通知します。
     */
    public synchronized void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Failures are reported to the listener and return early, leaving no callback registered.
        if (adapter == null || !adapter.isEnabled()) {
            listener.catchException(new BleScannerException(JBCPException.BLUETOOTH_LE_NOT_ENABLED, UtilMessage.BLUETOOTH_LE_NOT_ENABLED.getString()));
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            listener.catchException(new BleScannerException(JBCPException.BLUETOOTH_LE_ADAPTER_IS_NULL, UtilMessage.BLUETOOTH_LE_ADAPTER_IS_NULL.getString()));
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results go through the same path one at a time, so the continue check runs
                // for each result.
                for (ScanResult result : results) {
                    onResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                listener.catchException(new BleScannerException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() + ", code:" + errorCode));
            }
        };
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(JBCPManager.SCAN_MODE).build();
            // Null filters deliver every advertisement; parse() discards those that are not beacon
            // frames.
            scanner.startScan(null, settings, scanCallback);
        } catch (RuntimeException e) {
            // Cleared so that stop() does not try to stop a scan that never started.
            scanCallback = null;
            listener.catchException(new BleScannerException(JBCPException.START_SCAN_FAILED, UtilMessage.START_SCAN_FAILED.getString() + ", " + e.getMessage()));
        }
    }

    public synchronized void stop() {
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                // Bluetooth already off: the scan has ended anyway.
                Util.logD(TAG, "stopScan: " + e.getMessage());
            }
        }
        // Cleared even if stopScan threw, so the scanner counts as stopped.
        scanCallback = null;
    }

    /**
     * 溜まったイベントを取り出して空にします。
     */
    public ArrayList<BeaconEvent> clearAndGetEvents() {
        // Copy and clear happen under one lock, so an event added concurrently lands either in the
        // returned list or in the next one and is never lost.
        synchronized (events) {
            ArrayList<BeaconEvent> list = new ArrayList<BeaconEvent>(events);
            events.clear();
            return list;
        }
    }

    public void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    private void onResult(ScanResult result) {
        // Checked on every result; a false answer stops the scan and drops this result.
        if (!listener.needContinue()) {
            stop();
            return;
        }
        BeaconEvent ev = parse(result);
        if (ev != null) {
            synchronized (events) {
                events.add(ev);
            }
        }
    }

    /**
     * iBeaconの広告をBeaconEventにします。iBeacon以外はnullです。
     */
    static BeaconEvent parse(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        // Anything shorter than 23 bytes, or with a different type or length header, is not a
        // beacon frame and yields null.
        if (data == null || data.length < IBEACON_LENGTH || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        // The buffer starts after the two header bytes and covers the 21 payload bytes, read
        // big-endian.
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, IBEACON_LENGTH - 2);
        // The first 16 bytes form the UUID as two longs, printed in upper case regardless of the
        // device locale.
        String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString().toUpperCase(Locale.US);
        // Masking makes major and minor unsigned: bytes FF FF read as 65535, not -1.
        int major = buffer.getShort() & 0xFFFF;
        int minor = buffer.getShort() & 0xFFFF;
        // Measured power is a signed byte, so C5 reads as -59.
        int measuredPower = buffer.get();

        BeaconEvent ev = new BeaconEvent(uuid, major, minor);
        // A calibrated power set with setMeasuredPower replaces the advertised one.
        ev.power = JBCPManager.BASE_TX_POWER != 0 ? JBCPManager.BASE_TX_POWER : measuredPower;
        ev.rssi = result.getRssi();
        // Distance is 10 raised to the power gap over 20: with power -59 and rssi -65, 10^(6/20)
        // is about 2.0.
        ev.distance = Math.pow(10, (ev.power - ev.rssi) / 20.0d);
        // A sample in range, as the median calculation passes a sample on unchanged.
        ev.signal = BeaconEventManager.distanceToProximity(ev.distance);
        ev.region = JBCPManager.ENTER_REGION;
        // Location is optional; with no known location the GPS fields keep their defaults.
        Location location = GpsManager.getlastGpsLocation();
        if (location != null) {
            ev.gpsLatitude = location.getLatitude();
            ev.gpsLongitude = location.getLongitude();
        }
        return ev;
    }
}

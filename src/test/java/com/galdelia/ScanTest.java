/*
 * Runs JBCPScanService end to end. startedManager activates a JBCPManager and routes fired events,
 * target and non-target beacon events, and service notifications into the lists below. Each test
 * then binds the service, feeds simulated advertisements and locations, and checks what fires. The
 * first test follows a defined beacon through its events, the partition key in the fire log,
 * location tracking and unbinding on stopScan. The second uses its own definitions for a
 * location-checked trigger and an exit after silence; the third covers the beacon filter, a start
 * from a thread without a Looper, and a service started apart from scanning.
 */
package com.galdelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.JBCPScanService;
import com.galdelia.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest extends SdkTestSupport {
    /**
     * These three lists are synchronized because the listeners may add to them from scan threads,
     * and they are only iterated under their own lock.
     */
    private final List<JSONObject> fired = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconEvent> targets = Collections.synchronizedList(new ArrayList<>());
    private final List<BeaconEvent> nonTargets = Collections.synchronizedList(new ArrayList<>());
    private final List<String> notifications = new ArrayList<>();

    private JBCPManager startedManager() throws Exception {
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        JBCPManager manager = JBCPManager.getManager(app, "request-token", "secret", null);
        manager.setFireEventListener(fired::add);
        manager.setBeaconEventListener(new BeaconEventListener() {
            public void targetBeaconDetected(BeaconEvent event) {
                targets.add(event);
            }

            public void nonTargetBeaconDetected(BeaconEvent event) {
                nonTargets.add(event);
            }
        });
        manager.setServiceNotificationListener(notifications::add);
        return manager;
    }


    /**
     * Copies the ids while holding the list's lock, because iterating a synchronizedList needs
     * that lock while other threads add to it.
     */
    private List<Integer> firedIds() {
        List<Integer> ids = new ArrayList<>();
        synchronized (fired) {
            for (JSONObject event : fired) {
                ids.add(event.optInt("event_id"));
            }
        }
        return ids;
    }

    @Test
    public void definedBeaconFiresItsEventsStepByStepAndStopScanUnbinds() throws Exception {
        JBCPManager manager = startedManager();
        // This test loads its definitions through startUpdateEvents; the other two write encrypted
        // definitions straight into EVENTS_DATA_FILE.
        List<JBCPException> finished = collectUpdates(manager, new ArrayList<>());
        manager.startUpdateEvents();
        waitFor(() -> finished.size() == 1);

        serviceBindable();
        // The key is set before startScan so that the fire_event log below carries it.
        manager.setPartitionKey("store-7");
        manager.startScan();
        waitFor(() -> notifications.contains("JBCPScanService scan was started"));
        // rssi -65 against -59 at 1 m is 2 m away: near.
        advertise(() -> firedIds().contains(2), -65, 1);
        // Event 1 is the first to fire, before the near-signal event 2.
        assertEquals(Integer.valueOf(1), firedIds().get(0));
        JSONObject near = fired.get(firedIds().indexOf(2));
        assertEquals("near", near.getJSONArray("triggers").getJSONObject(0).getString("signal_condition"));
        assertEquals("Coupon", near.getJSONObject("action_data").getString("title"));
        // The latest target event reports signal 2 for the 2 m reading above.
        assertEquals(2, targets.get(targets.size() - 1).signal);
        assertTrue(nonTargets.isEmpty());
        // The fire_event log for this device has to show region "in" and partition key store-7.
        waitFor(() -> {
            try {
                JSONObject log = streamRecord("fire_event", manager.getDeviceIdentifier());
                return log != null && log.getJSONArray("beacons").getJSONObject(0).getString("region").equals("in")
                        && log.getString("partition_key").equals("store-7");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.0);
        here.setLongitude(139.0);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The simulated fix reaches the manager, which keeps it as its last location.
        waitFor(() -> manager.getLastLocationOnManager() != null);
        assertEquals(139.0, manager.getLastLocationOnManager().getLongitude(), 0.0);

        // stopScan unbinds the one connection, removes every BLE scan callback and clears the last
        // location.
        manager.stopScan();
        // Idling the main looper runs the main-thread work queued by stopScan before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(notifications.contains("JBCPScanService was stopped"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertEquals(null, manager.getLastLocationOnManager());
    }

    /**
     * Event 5 fires when minor 1 leaves its region; event 6 fires on entering minor 2's region,
     * but only with a location check of type 1 (distance 100) against the point 35.0, 139.0.
     */
    private static final String LOCATED_AND_EXIT = "["
            + "{\"event_id\":5,\"triggers\":[{\"trigger_id\":1,\"type\":{\"region\":true},\"region_condition\":\"out\","
            + "\"beacons\":[{\"beacon_id\":1,\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":1,\"location_check\":{\"type\":0}}]}]},"
            + "{\"event_id\":6,\"triggers\":[{\"trigger_id\":1,\"type\":{\"region\":true},\"region_condition\":\"in\","
            + "\"beacons\":[{\"beacon_id\":2,\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":2,\"location_check\":{\"type\":1,\"distance\":100},"
            + "\"location\":{\"latitude\":\"35.0\",\"longitude\":\"139.0\"}}]}]}]";

    @Test
    public void undefinedBeaconIsNonTargetLocatedTriggerNeedsItsPointAndSilenceExits() throws Exception {
        // Definitions are saved encrypted in the events file, so no download is needed before
        // scanning.
        Util.writeFile(app, Util.encrypt(LOCATED_AND_EXIT), DynamoDbAccess.EVENTS_DATA_FILE);
        JBCPManager manager = startedManager();
        serviceBindable();
        manager.startScan();
        waitFor(() -> notifications.contains("JBCPScanService scan was started"));

        // Far from the point of event 6: minor 2 is seen but nothing fires.
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(36.0);
        far.setLongitude(139.0);
        far.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(far);
        // Minors 1 and 2 are in the definitions and become targets, while 99 is not and is
        // reported as a non-target.
        advertise(() -> targets.size() >= 2 && !nonTargets.isEmpty(), -65, 1, 2, 99);
        assertFalse(firedIds().contains(6));
        for (BeaconEvent event : nonTargets) {
            assertEquals(99, event.minor);
        }
        for (BeaconEvent event : targets) {
            assertTrue(event.minor != 99);
        }

        // Near the point: the next step of minor 2 fires it.
        Location near = new Location(LocationManager.GPS_PROVIDER);
        // 0.0002 degrees of latitude is about 22 m from the point, against about 111 km for the
        // fix at 36.0.
        near.setLatitude(35.0002);
        near.setLongitude(139.0);
        // Past GPS_INTERVAL (30 s) after the first fix, so the provider delivers it.
        near.setTime(far.getTime() + 31_000);
        near.setElapsedRealtimeNanos(far.getElapsedRealtimeNanos() + 31_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(near);
        // Waits for this exact fix so the next advertisement is judged against it.
        waitFor(() -> manager.getLastLocationOnManager() != null && manager.getLastLocationOnManager().getLatitude() == 35.0002);
        advertise(() -> firedIds().contains(6), -50, 2);

        // Minor 1 has been silent for more than 10 s: it steps out to the area and leaves.
        assertFalse(firedIds().contains(5));
        // Only minor 2 keeps advertising, so minor 1 is treated as gone and event 5 fires.
        advertise(() -> firedIds().contains(5), -50, 2);
        BeaconEvent lost = null;
        for (BeaconEvent event : new ArrayList<>(targets)) {
            // The lost report for minor 1 is the target event with region 2.
            if (event.minor == 1 && event.region == 2) {
                lost = event;
            }
        }
        assertNotNull(lost);
        // The undefined minor 99 has been silent as long: it is reported lost as well.
        waitFor(() -> {
            synchronized (nonTargets) {
                return nonTargets.stream().anyMatch(event -> event.minor == 99 && event.region == 2);
            }
        });

        // Location permission withdrawn while scanning: the service still stops its location threads.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        service.onDestroy();
    }

    @Test
    public void filterRefusesBeaconsAndServiceRunsWithoutScanning() throws Exception {
        Util.writeFile(app, Util.encrypt(LOCATED_AND_EXIT), DynamoDbAccess.EVENTS_DATA_FILE);
        JBCPManager manager = startedManager();
        // The filter refuses minor 1, so no target event for it may appear, while minor 99 still
        // arrives.
        manager.setBeaconEventFilter(event -> event.minor != 1);
        serviceBindable();
        // From a thread without a Looper the start fails with 1007, and a later start still binds.
        int[] code = {0};
        Thread noLooper = new Thread(() -> {
            try {
                manager.startJbcpService();
            } catch (JBCPException e) {
                code[0] = e.getCode();
            }
        });
        noLooper.start();
        noLooper.join();
        assertEquals(1007, code[0]);
        // Called on the test thread, this start binds the service, but no scan begins until
        // startScan.
        manager.startJbcpService();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(notifications.contains("JBCPScanService scan was started"));

        manager.startScan();
        advertise(() -> nonTargets.size() >= 2, -65, 1, 99);
        for (BeaconEvent event : targets) {
            assertTrue(event.minor != 1);
        }

        // Registers JBCPScanService as running with the activity manager, so isServiceRunning
        // reports true.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, JBCPScanService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        assertTrue(JBCPManager.isServiceRunning(app));

        // The service was started on its own, so stopping the scan keeps it bound.
        manager.stopScan();
        // Here stopScan unbinds nothing; stopJbcpService then unbinds the one connection and sends
        // the stop notification.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        manager.stopJbcpService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(notifications.contains("JBCPScanService was stopped"));
    }
}

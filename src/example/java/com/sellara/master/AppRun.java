package com.sellara.master;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.galdelia.JBCPManager;
import com.galdelia.SdkTestSupport;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric against the stand-in servers (node stubs/servers.js) and
 * prints what it did. Only the host's part is played here: permissions granted, Bluetooth on, the
 * scan service's binder handed to bindService, and beacon 8492E75F-.../1/1 advertising nearby.
 * Run with: mvn -B -Prun test
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun extends SdkTestSupport {

    @Test
    public void run() throws Exception {
        serviceBindable();

        Robolectric.buildActivity(MainActivity.class).setup();
        String user = JBCPManager.getManager().getDeviceIdentifier();
        System.out.println("APP: activated as user " + user);
        waitFor(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        System.out.println("APP: definitions for " + JBCPManager.getManager().getLatestBeaconEventMap().keySet() + ", scanning");

        advertise(() -> fireLogs(user) >= 2, -65, 1);
        for (JSONObject record : streamRecords()) {
            if (user.equals(record.optString("user_id"))) {
                System.out.println("APP: log record in the stream: " + record);
            }
        }
    }

    private static int fireLogs(String user) {
        try {
            int count = 0;
            List<JSONObject> records = streamRecords();
            for (JSONObject record : records) {
                count += user.equals(record.optString("user_id")) && "fire_event".equals(record.optString("log_type")) ? 1 : 0;
            }
            return count;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

/*
 * Exercises JBCPManager against the test environment set up in SdkTestSupport. The tests cover
 * activation and its encrypted stored copy, the device checks and their error codes, how sign-in
 * answers map to errors, downloads of event definitions (including a gzipped file at a URL),
 * custom logs, and the measured-power setter. codeOf turns any call into the code of the
 * JBCPException it throws, so each expected failure is a single assertEquals. The DynamoDB control
 * row and BASE_TX_POWER are changed during their tests and put back at the end.
 */
package com.galdelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.galdelia.aws.Activation;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;
import com.galdelia.util.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JBCPManagerTest extends SdkTestSupport {

    /**
     * Standard activation used by most tests: a fixed request token and secret, with null for the
     * last argument.
     */
    private JBCPManager manager() throws JBCPException {
        return JBCPManager.getManager(app, "request-token", "secret", null);
    }

    /**
     * Returns the code of the JBCPException thrown by the call; any other exception fails the test
     * with that exception as the cause, and a normal return fails with "no JBCPException".
     */
    private static int codeOf(ThrowingRunnable call) {
        try {
            call.run();
        } catch (JBCPException e) {
            return e.getCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no JBCPException");
        // Never reached, since fail throws AssertionError; it is here only because the method must
        // return an int.
        return 0;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so that method references such as
     * this::manager fit codeOf.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void initActivatesOnceStoresEncryptedAndReusesUntilForced() throws Exception {
        JBCPManager manager = manager();
        Activation first = Activation.getInstance();
        assertNotNull(manager.getDeviceIdentifier());
        // Activation is a process-wide instance filled in by getManager, and its stream must be
        // the one the test environment provides.
        assertEquals(STREAM, first.kinesis_stream);
        String stored = Util.readFile(app, "jbcp_activation_data");
        // The stored file does not hold the user id in plain text, but Util.decrypt recovers a
        // text that contains it.
        assertFalse(stored.contains(first.user_id));
        assertTrue(Util.decrypt(stored).contains(first.user_id));
        // The sdk_init record for this user has to reach the stream, showing that initialisation
        // is logged.
        waitFor(() -> {
            try {
                return streamRecord("sdk_init", first.user_id) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A new process start reads the stored activation instead of asking the server again.
        resetSdk();
        manager();
        assertEquals(first.access_token_value, Activation.getInstance().access_token_value);

        // The extra true makes getManager activate again even though a stored copy exists: the
        // access token changes but the user id stays the same.
        JBCPManager.getManager(app, "request-token", "secret", null, true);
        assertNotEquals(first.access_token_value, Activation.getInstance().access_token_value);
        assertEquals(first.user_id, Activation.getInstance().user_id);
    }

    @Test
    public void environmentIsCheckedBeforeActivation() throws Exception {
        // Each step adds one more failing condition, and the code switches to that of the newest
        // one (location 1008, Bluetooth off 1006, no BLE 1005), so BLE support is checked first,
        // then whether Bluetooth is on, then the location permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(1008, codeOf(this::manager));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(1006, codeOf(this::manager));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(1005, codeOf(this::manager));
        // None of the failed calls created an activation, and the argument-free getManager() then
        // fails with 1001 when starting event updates.
        assertNull(Activation.getInstance());
        assertEquals(1001, codeOf(() -> JBCPManager.getManager().startUpdateEvents()));
    }

    @Test
    public void activationAnswersMapToErrorsAnd409IsRetried() throws Exception {
        // No request token: the sign-in server answers 400.
        assertEquals(1000, codeOf(() -> JBCPManager.getManager(app, null, "secret", null)));

        // The stub answers its first two requests with status[0] and forwards later ones to the
        // real sign-in endpoint, so only a retried request can succeed.
        AtomicInteger calls = new AtomicInteger();
        int[] status = {401};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/authenticate", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer = new byte[0];
            int code = calls.incrementAndGet() <= 2 ? status[0] : 200;
            if (code == 200) {
                answer = forwardToSignIn(body);
            }
            // A length of -1 tells HttpServer that there is no body, whereas 0 would start a
            // chunked response.
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            JBCPManager.setApiHostUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
            // A 401 answer gives 1000 after exactly one request, so it is not retried.
            assertEquals(1000, codeOf(this::manager));
            assertEquals(1, calls.get());

            calls.set(0);
            // With 409 the first two requests fail and the third is forwarded, so activation
            // succeeds on the third call; resetSdk clears the earlier state first so that
            // activation runs again.
            status[0] = 409;
            resetSdk();
            assertNotNull(manager());
            assertEquals(3, calls.get());
            assertNotNull(Activation.getInstance().user_id);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Relays the body the stub received to the sign-in server's authenticate endpoint and returns
     * its reply unchanged.
     */
    private static byte[] forwardToSignIn(byte[] body) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SIGNIN + "authenticate").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void eventUpdateDownloadsOnlyNewerDefinitionsUnlessTheListenerAsks() throws Exception {
        JBCPManager manager = manager();
        // Before any download the event map is unavailable and the getter fails with 1002.
        assertEquals(1002, codeOf(manager::getLatestBeaconEventMap));
        List<int[]> progress = new ArrayList<>();
        // Each finished update adds one entry to finished, where code 0 means success, and
        // download progress is added to progress.
        List<JBCPException> finished = collectUpdates(manager, progress);

        manager.startUpdateEvents();
        waitFor(() -> finished.size() == 1);
        assertEquals(0, finished.get(0).getCode());
        assertFalse(progress.isEmpty());
        Map<String, List<Event>> map = manager.getLatestBeaconEventMap();
        // The downloaded definitions map UUID, major 1, minor 1 to a list whose first event has id
        // 1.
        assertEquals(Integer.valueOf(1), map.get(BeaconEvent.makeKey(UUID, 1, 1)).get(0).cEvent_id);
        assertNotNull(Util.decrypt(Util.readFile(app, "jbcp_events_ctl")));

        // Same modified time: nothing is downloaded.
        progress.clear();
        // The stored modified time matches the server's, so this run reports success without any
        // progress.
        manager.startUpdateEvents();
        waitFor(() -> finished.size() == 2);
        assertEquals(0, finished.get(1).getCode());
        assertTrue(progress.isEmpty());

        // The listener overrides the comparison and is told the data is already the newest.
        List<Map<String, Object>> asked = new ArrayList<>();
        // Returning true forces the download; the info map handed to the listener reports
        // alreadyNewest as true because nothing changed.
        manager.setShouldUpdateEventsListener(info -> {
            asked.add(info);
            return true;
        });
        manager.startUpdateEvents();
        waitFor(() -> finished.size() == 3);
        assertEquals(Boolean.TRUE, asked.get(0).get("alreadyNewest"));
        assertFalse(progress.isEmpty());
    }

    @Test
    public void eventsUrlDownloadsGzippedDefinitions() throws Exception {
        // One event, id 7, with a region-in trigger on UUID, major 1, minor 7, gzipped in memory
        // and served by the stub.
        String definitions = "[{\"event_id\":7,\"triggers\":[{\"trigger_id\":1,\"type\":{\"region\":true},\"region_condition\":\"in\","
                + "\"beacons\":[{\"beacon_id\":1,\"uuid\":\"" + UUID + "\",\"major\":1,\"minor\":7,\"location_check\":{\"type\":0}}]}]}]";
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(definitions.getBytes(StandardCharsets.UTF_8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/events.json.gz", exchange -> {
            exchange.sendResponseHeaders(200, gzip.size());
            exchange.getResponseBody().write(gzip.toByteArray());
            exchange.close();
        });
        server.start();
        AmazonDynamoDBClient db = new AmazonDynamoDBClient(new BasicAWSCredentials("local", "local"));
        db.setEndpoint(DYNAMODB);
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("hash_key", new AttributeValue("BA-00000000-0000-4000-8000-FFFFFFFFFFFF"));
        key.put("secondary_key", new AttributeValue("control"));
        // The table's control row is copied and given events_url pointing at the stub; the
        // original row is written back in finally.
        Map<String, AttributeValue> control = db.getItem("galdelia_control", key).getItem();
        Map<String, AttributeValue> withUrl = new HashMap<>(control);
        withUrl.put("events_url", new AttributeValue("http://127.0.0.1:" + server.getAddress().getPort() + "/events.json.gz"));
        // A row without "enabled" counts as enabled.
        assertNotNull(withUrl.remove("enabled"));
        db.putItem("galdelia_control", withUrl);
        try {
            JBCPManager manager = manager();
            List<JBCPException> finished = collectUpdates(manager, new ArrayList<>());
            manager.startUpdateEvents();
            waitFor(() -> finished.size() == 1);
            assertEquals(0, finished.get(0).getCode());
            // Key 1/7 exists only in the gzipped definitions, so finding it proves they came from
            // the URL.
            assertTrue(manager.getLatestBeaconEventMap().containsKey(BeaconEvent.makeKey(UUID, 1, 7)));
        } finally {
            db.putItem("galdelia_control", control);
            server.stop(0);
        }
    }

    @Test
    public void customLogReachesTheStreamAndBadOrFrequentLogsAreRefused() throws Exception {
        JBCPManager manager = manager();
        int[] sent = {0};
        // onLogError fails the test, so any send error shows up here; onLogSend counts successful
        // sends.
        manager.setLogEventListener(new LogEventListener() {
            public void onLogSend() {
                sent[0]++;
            }

            public void onLogError(Exception e) {
                throw new AssertionError(e);
            }
        });
        // '<' in the additional log, ';' in a custom log, and a value of 334 'あ' characters (three
        // bytes each in UTF-8) are all refused with 1009.
        assertEquals(1009, codeOf(() -> manager.setAdditonalLog("a<b")));
        manager.setAdditonalLog("device42");
        assertEquals(1009, codeOf(() -> manager.customLog("x;y")));
        assertEquals(1009, codeOf(() -> manager.customLog(new String(new char[334]).replace("\0", "あ"))));

        manager.customLog("hello world");
        // A second custom log sent straight after the first is refused with 1010.
        assertEquals(1010, codeOf(() -> manager.customLog("again")));
        waitFor(() -> sent[0] >= 2);
        // The stream record for this device carries both the custom value and the additional log
        // set earlier.
        JSONObject record = streamRecord("custom", manager.getDeviceIdentifier());
        assertEquals("hello world", record.getString("value"));
        assertEquals("device42", record.getString("additional_log"));
    }

    @Test
    public void measuredPowerKeepsOnlyTheCalibrationRange() {
        // -59 is kept and -10 is ignored; the static field is zeroed before and after so that
        // other tests do not see the change.
        JBCPManager.BASE_TX_POWER = 0;
        JBCPManager.getManager().setMeasuredPower(-59);
        JBCPManager.getManager().setMeasuredPower(-10);
        assertEquals(-59, JBCPManager.BASE_TX_POWER);
        JBCPManager.BASE_TX_POWER = 0;
    }
}

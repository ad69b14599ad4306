/*
 * Gives SDK tests a Robolectric host plus helpers that drive the SDK and read back what it logged.
 * Before each test, setUpHost turns on BLE support, the Bluetooth adapter and location
 * permissions, points the SDK at loopback endpoints and clears its static singletons. After each
 * test, any bound scan service is destroyed and the singletons are cleared again. Tests play the
 * beacons with advertise, which feeds built adverts into every registered scan callback while
 * waitFor pumps the main looper. They read the log back with streamRecords, which pulls each shard
 * of the Kinesis stream over plain HTTP. serviceBindable has to run before the SDK binds, so that
 * bindService finds the service.
 */
package com.galdelia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.galdelia.aws.Activation;
import com.galdelia.aws.DynamoDbAccess;
import com.galdelia.service.GpsManager;
import com.galdelia.service.JBCPScanService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Puts the host's part in place for SDK tests: the device has BLE, Bluetooth is on and location
 * is granted, and the SDK talks to the stand-in servers that stubs/servers.js runs on loopback.
 */
public abstract class SdkTestSupport {
    /**
     * Each endpoint is a separate loopback port: sign-in API on 4569, DynamoDB on 4567, Kinesis on
     * 4568. setUpHost passes all three to JBCPManager, and streamRecords reads KINESIS directly.
     */
    public static final String SIGNIN = "http://127.0.0.1:4569/api/";
    public static final String DYNAMODB = "http://127.0.0.1:4567";
    public static final String KINESIS = "http://127.0.0.1:4568";
    /**
     * The stream name that every Kinesis call from streamRecords names.
     */
    public static final String STREAM = "galdelia_log";
    /**
     * The beacon UUID that advert writes into each built advert.
     */
    public static final String UUID = "8492E75F-4FD6-469D-B132-043FE94921D8";

    protected Application app;
    /**
     * The scan service that bindService hands out, once serviceBindable has run.
     */
    protected JBCPScanService service;

    @Before
    public void setUpHost() throws Exception {
        // Robolectric gives each test a fresh application, so the feature, adapter and permission
        // settings below have to be applied on every run.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The endpoints are set through static setters before resetSdk. The SDK objects that later
        // tests create therefore pick them up.
        JBCPManager.setApiHostUrl(SIGNIN);
        JBCPManager.setDynamoDbEndpoint(DYNAMODB);
        JBCPManager.setKinesisEndpoint(KINESIS);
        resetSdk();
    }

    @After
    public void tearDownSdk() throws Exception {
        // service stays null unless serviceBindable ran in this test, because JUnit builds a new
        // test instance for each method.
        if (service != null) {
            service.onDestroy();
        }
        resetSdk();
    }

    /**
     * The host's part of binding: the scan service is created, and bindService hands out its
     * binder.
     */
    protected void serviceBindable() {
        // create() runs the service's onCreate before its binder is taken.
        service = Robolectric.buildService(JBCPScanService.class).create().get();
        // Maps the scan service's component to its binder. A bindService call for that component
        // then connects to this instance instead of starting a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JBCPScanService.class),
                service.onBind(new Intent(app, JBCPScanService.class)));
    }

    /**
     * The SDK keeps its singletons in static fields, which outlive a test in the same sandbox.
     */
    protected static void resetSdk() throws Exception {
        setStatic(JBCPManager.class, "jbcpManager", null);
        setStatic(Activation.class, "activation", null);
        setStatic(DynamoDbAccess.class, "dynamoDbAccess", null);
        setStatic(GpsManager.class, "gpsManager", null);
        // Field.set unboxes the false for a primitive boolean field. A renamed field makes
        // getDeclaredField throw, which fails setup loudly.
        setStatic(JBCPManager.class, "scanStarted", false);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields are private, so reflection has to open them before set.
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Registers an UpdateEventsListener that collects progress reports and finish results.
     */
    public static List<JBCPException> collectUpdates(JBCPManager manager, List<int[]> progress) throws JBCPException {
        // The returned list fills as onFinished runs. Callers read it after waiting, and a null
        // entry means a finish without error. Progress pairs go into the caller's list as {count,
        // scanned}.
        List<JBCPException> finished = new ArrayList<>();
        manager.setUpdateEventsListener(new UpdateEventsListener() {
            public void onProgress(int count, int scanned) {
                progress.add(new int[]{count, scanned});
            }

            public void onFinished(JBCPException e) {
                finished.add(e);
            }
        });
        return finished;
    }

    /**
     * Runs the main looper until the condition holds, as the app's main thread would.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s on the monotonic nanoTime clock.
        long end = System.nanoTime() + 20_000_000_000L;
        // The condition is checked before the first idle, so a condition that already holds
        // returns at once.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Runs every task queued on the main looper, where the SDK's handlers and callbacks
            // are posted.
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives background threads time to post more work before the next check.
            Thread.sleep(20);
        }
    }

    /**
     * An iBeacon advert of UUID, major 1 and the minor, advertising measured power -59.
     */
    public static ScanResult advert(int minor, int rssi) {
        // 30 bytes: 9 header bytes, 16 for the UUID, 2 each for major and minor, and 1 for
        // measured power.
        ByteBuffer data = ByteBuffer.allocate(30);
        data.put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        java.util.UUID uuid = java.util.UUID.fromString(UUID);
        // The UUID goes in as two big-endian longs, most significant half first.
        data.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        data.putShort((short) 1).putShort((short) minor).put((byte) -59);
        // parseFromBytes is hidden from the public API, so it is called by reflection on the raw
        // bytes.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, data.array()));
        // Every advert comes from one fixed device address and carries timestamp 0. Only minor and
        // rssi tell adverts apart.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0L);
    }

    /**
     * Acts as the beacons in range: advertises each minor every 100 ms until the condition holds.
     */
    public static void advertise(BooleanSupplier until, int rssi, int... minors) throws InterruptedException {
        // The delivery runs inside the condition, so at least one round is always sent. A round is
        // followed by the 80 ms sleep here and waitFor's 20 ms pause, which gives about 100 ms
        // between rounds.
        waitFor(() -> {
            // The loop walks a copy of the registered callbacks. A callback that starts or stops a
            // scan while handling a result does not change the list being iterated.
            for (ScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())) {
                for (int minor : minors) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert(minor, rssi));
                }
            }
            try {
                // BooleanSupplier cannot throw checked exceptions, so an interrupt is rethrown as
                // an AssertionError.
                Thread.sleep(80);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return until.getAsBoolean();
        });
    }

    /**
     * The JSON records in the log stream, oldest first, each with its "partition_key" added.
     */
    public static List<JSONObject> streamRecords() throws Exception {
        // ListShards returns every shard of the stream. Each shard is then read from its oldest
        // retained record.
        JSONObject shards = kinesis("ListShards", new JSONObject().put("StreamName", STREAM));
        List<JSONObject> records = new ArrayList<>();
        JSONArray list = shards.getJSONArray("Shards");
        for (int i = 0; i < list.length(); i++) {
            String iterator = kinesis("GetShardIterator", new JSONObject().put("StreamName", STREAM)
                    .put("ShardId", list.getJSONObject(i).getString("ShardId"))
                    .put("ShardIteratorType", "TRIM_HORIZON")).getString("ShardIterator");
            // Each shard gets one GetRecords call, and its records are appended after those of the
            // shards before it.
            JSONArray got = kinesis("GetRecords", new JSONObject().put("ShardIterator", iterator)).getJSONArray("Records");
            for (int j = 0; j < got.length(); j++) {
                JSONObject record = got.getJSONObject(j);
                // Each record's Data is Base64 of UTF-8 JSON text. The shard's PartitionKey is
                // attached so tests can check which key a record was sent under.
                records.add(new JSONObject(new String(Base64.decode(record.getString("Data"), Base64.DEFAULT), StandardCharsets.UTF_8))
                        .put("partition_key", record.getString("PartitionKey")));
            }
        }
        return records;
    }

    /**
     * A record of the given log type from this user, or null.
     */
    public static JSONObject streamRecord(String logType, String userId) throws Exception {
        for (JSONObject record : streamRecords()) {
            // optString gives an empty string for a missing key, so a record without log_type or
            // user_id never matches. Only the first match in stream order is returned.
            if (logType.equals(record.optString("log_type")) && userId.equals(record.optString("user_id"))) {
                return record;
            }
        }
        return null;
    }

    private static JSONObject kinesis(String operation, JSONObject body) throws Exception {
        // Each operation is a POST of a JSON body to the endpoint root, and X-Amz-Target selects
        // the operation. For example, "ListShards" becomes "Kinesis_20131202.ListShards".
        HttpURLConnection conn = (HttpURLConnection) new URL(KINESIS).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-amz-json-1.1");
        conn.setRequestProperty("X-Amz-Target", "Kinesis_20131202." + operation);
        conn.setRequestProperty("X-Amz-Date", "20260101T000000Z");
        conn.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=local/20260101/us-east-1/kinesis/aws4_request, SignedHeaders=host;x-amz-date, Signature=00");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an error status, so a failed Kinesis call fails the test
        // instead of returning empty JSON.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }
}

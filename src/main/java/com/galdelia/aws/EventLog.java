/*
 * Builds JSON log records for the SDK and queues them in on-disk storage through a Kinesis
 * recorder, to be sent to a stream later. start() creates the recorder with a client that uses the
 * manager's proxy settings and the current endpoint. The record methods then fill a common set of
 * fields and save each record under the stream named in the activation info. stop() submits
 * everything stored on a background thread and reports the outcome on the main thread. Until
 * start() has run and activation info is present, records are dropped with a warning.
 */
package com.galdelia.aws;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.CustomKinesisStreamRecordSender;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderConfig;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorderFactory;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.PartitionKeyGenerator;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.galdelia.JBCPManager;
import com.galdelia.service.BeaconEvent;
import com.galdelia.service.Event;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログレコード(JSON)をログ保存先に貯め、stop()でKinesisのストリームへ送信します。
 */
public class EventLog {
    private static final String TAG = "EventLog";
    private static final String USER_AGENT = "galdelia-sdk";

    //KinesisのエンドポイントURL
    private static String endpoint = "https://kinesis.ap-northeast-1.amazonaws.com";

    /**
     * Read when a recorder is started, so a change applies from the next start().
     */
    public static void setEndpoint(String endpoint) {
        // The field is static, so the value is shared by every instance.
        EventLog.endpoint = endpoint;
    }

    /**
     * 送信結果の通知先です。code 0 が成功で、count は送信できたレコード数です。
     */
    public interface EventLogListener {
        void onSend(int code, int count, Exception e);
    }

    /**
     * Directory and size limit are handed to the recorder in start(); the limit caps how much
     * unsent data the storage keeps.
     */
    private final File logStorageDir;
    private final long maxStorageSize;
    private final EventLogListener listener;
    private final String source;
    /**
     * Supplies the user id and the stream name; it stays null on the service-side path until set,
     * and while it is null save() drops records.
     */
    private ActivationInfo activationInfo;
    private String additionalLog;
    /**
     * Read each time a partition key is generated, so a change after start() affects later
     * submissions.
     */
    private String partitionKey;
    /**
     * Null until start(); stop() leaves it set, so records saved after stop() wait in storage for
     * the next submission.
     */
    private KinesisRecorder recorder;

    /**
     * アプリ側のログ。アクティベーション済のActivationから利用者とストリームを取ります。
     */
    public EventLog(JBCPManager manager, EventLogListener listener, String source) {
        this(manager.getLogStorageDir(), manager.getMaxStorageSize(), listener, source);
        Activation activation = Activation.getInstance();
        // Only the user id, the stream and the value after it are taken; the other fields stay
        // null.
        activationInfo = new ActivationInfo(null, null, null, activation.user_id,
                activation.kinesis_stream, activation.kinesis_hash, null, null, null);
    }

    /**
     * サービス側のログ。利用者とストリームは setActivationInfo で渡します。
     */
    public EventLog(File logStorageDir, long maxStorageSize, EventLogListener listener, String source) {
        this.logStorageDir = logStorageDir;
        this.maxStorageSize = maxStorageSize;
        this.listener = listener;
        this.source = source;
    }

    public void setActivationInfo(ActivationInfo activationInfo) {
        this.activationInfo = activationInfo;
    }

    public void setAdditionalLog(String additionalLog) {
        this.additionalLog = additionalLog;
    }

    public String getAdditionalLog() {
        return additionalLog;
    }

    public void setPartitionKey(String partitionKey) {
        this.partitionKey = partitionKey;
    }

    /**
     * レコードの保存先を開きます。
     */
    public synchronized void start() {
        ClientConfiguration config = new ClientConfiguration();
        // An empty proxy URL means a direct connection; a proxy port of 0 or less defaults to 80.
        if (!JBCPManager.getProxyUrl().equals("")) {
            config.setProxyHost(JBCPManager.getProxyUrl());
            config.setProxyPort(JBCPManager.getProxyPort() > 0 ? JBCPManager.getProxyPort() : 80);
        }
        AmazonKinesisClient client = new AmazonKinesisClient(new CustomCredentialProvider(), config);
        client.setEndpoint(endpoint);
        // Records are kept under logStorageDir until submitAllRecords sends them to the stream.
        recorder = KinesisRecorderFactory.getRecorder(logStorageDir,
                new KinesisRecorderConfig().withMaxStorageSize(maxStorageSize),
                new CustomKinesisStreamRecordSender(client, USER_AGENT, new PartitionKeyGenerator() {
                    public String generatePartitionKey() {
                        // The key set by the app wins; otherwise records are grouped by user.
                        return partitionKey != null && !partitionKey.equals("") ? partitionKey
                                : activationInfo.userId;
                    }
                }));
    }

    public void sdkInitLog() {
        save(makeRecord("sdk_init"));
    }

    public void customLog(String value) {
        JSONObject record = makeRecord("custom");
        // A null value leaves the key out, because JSONObject.put removes the mapping for null.
        put(record, "value", value);
        save(record);
    }

    /**
     * 発火したイベントを、合致したビーコンの情報とともに記録します。
     */
    public void fireEventLog(Event event, BeaconEvent beaconEvent) {
        JSONObject record = makeRecord("fire_event");
        put(record, "event_id", event.cEvent_id);
        // Stores the beacons that the event matched for this detection, as built by Event.
        put(record, "beacons", event.getMatchedBeaconJson(beaconEvent));
        save(record);
    }

    /**
     * 貯まったレコードを別スレッドで送信します。結果はメインスレッドでリスナーへ通知します。
     */
    public void stop() {
        // Takes the current recorder once, so a later start() that replaces it does not change
        // what this submission sends.
        final KinesisRecorder sending = recorder;
        if (sending == null) {
            return;
        }
        // Created on the calling thread but bound to the main looper, so the listener runs on the
        // main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                int count = 0;
                Exception error = null;
                try {
                    // Network work runs here; count stays 0 if it throws, so a failure reports
                    // code 500 with count 0.
                    count = sending.submitAllRecords();
                } catch (Exception e) {
                    Log.e(TAG, "submitAllRecords", e);
                    error = e;
                }
                final int code = error == null ? 0 : 500;
                final int sent = count;
                final Exception cause = error;
                // With a null listener the result is not reported anywhere; only a failure is
                // logged.
                if (listener != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onSend(code, sent, cause);
                        }
                    });
                }
            }
        }).start();
    }

    private JSONObject makeRecord(String logType) {
        JSONObject record = new JSONObject();
        put(record, "log_type", logType);
        put(record, "source", source);
        // Seconds, truncated: for example, 1234567 ms gives 1234.
        put(record, "timestamp", System.currentTimeMillis() / 1000L);
        put(record, "user_id", activationInfo != null ? activationInfo.userId : null);
        put(record, "package_name", JBCPManager.getPackageName());
        put(record, "additional_log", additionalLog);
        return record;
    }

    /**
     * A failure is logged and that field is skipped, so one bad value does not lose the whole
     * record.
     */
    private static void put(JSONObject record, String key, Object value) {
        try {
            record.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "log record", e);
        }
    }

    /**
     * Synchronized with start(), so a record is not saved while start() is replacing the recorder.
     */
    private synchronized void save(JSONObject record) {
        if (recorder == null || activationInfo == null) {
            Log.w(TAG, "log dropped, recorder not started");
            return;
        }
        // The stream name chooses the destination; the partition key is generated by the sender
        // when records are submitted.
        recorder.saveRecord(record.toString(), activationInfo.kinesisStream);
    }
}

/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): stores records in its
 * FileRecordStore and submits them in batches through the sender, keeping what failed.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import android.util.Base64;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KinesisRecorder {
    /** PutRecords takes at most 500 records a call. */
    private static final int MAX_BATCH = 500;
    private static final String SEPARATOR = "\t";

    private final KinesisStreamRecordSender sender;
    private final FileRecordStore store;

    public KinesisRecorder(KinesisStreamRecordSender sender, FileRecordStore store, KinesisRecorderConfig config) {
        this.sender = sender;
        this.store = store;
    }

    /**
     * Stores one record for the stream; a record past the size limit is dropped.
     */
    public void saveRecord(String data, String streamName) {
        try {
            store.put(streamName + SEPARATOR + Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        } catch (IOException e) {
            throw new AmazonClientException("Unable to store record", e);
        }
    }

    /**
     * Sends every stored record, stream by stream. Accepted records are removed, refused ones
     * stay for the next call.
     * @return the number of records the streams accepted
     */
    public int submitAllRecords() {
        synchronized (store.lock) {
            return submitLocked();
        }
    }

    private int submitLocked() {
        List<String> lines;
        try {
            lines = store.readAll();
        } catch (IOException e) {
            throw new AmazonClientException("Unable to read records", e);
        }
        Map<String, List<byte[]>> byStream = new LinkedHashMap<String, List<byte[]>>();
        for (String line : lines) {
            int tab = line.indexOf(SEPARATOR);
            if (tab < 0) {
                continue;
            }
            String stream = line.substring(0, tab);
            if (!byStream.containsKey(stream)) {
                byStream.put(stream, new ArrayList<byte[]>());
            }
            byStream.get(stream).add(Base64.decode(line.substring(tab + 1), Base64.NO_WRAP));
        }

        int sent = 0;
        List<String> kept = new ArrayList<String>();
        AmazonClientException error = null;
        for (Map.Entry<String, List<byte[]>> entry : byStream.entrySet()) {
            List<byte[]> records = entry.getValue();
            for (int from = 0; from < records.size(); from += MAX_BATCH) {
                List<byte[]> batch = records.subList(from, Math.min(from + MAX_BATCH, records.size()));
                List<byte[]> failed = batch;
                if (error == null) {
                    try {
                        failed = sender.sendBatch(entry.getKey(), batch);
                        sent += batch.size() - failed.size();
                    } catch (AmazonClientException e) {
                        error = e;
                    }
                }
                for (byte[] data : failed) {
                    kept.add(entry.getKey() + SEPARATOR + Base64.encodeToString(data, Base64.NO_WRAP));
                }
            }
        }
        try {
            store.replaceAll(kept);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to keep records", e);
        }
        if (error != null) {
            throw error;
        }
        return sent;
    }

    /**
     * Moves the records of the older KinesisRecorder/KinesisRecords file into the store and
     * deletes that file.
     */
    public void upgrade(File directory) {
        File oldFile = new File(new File(directory, "KinesisRecorder"), "KinesisRecords");
        try {
            for (String line : new FileRecordStore(oldFile.getParentFile(), oldFile.getName(), Long.MAX_VALUE).readAll()) {
                store.put(line);
            }
            oldFile.delete();
        } catch (IOException e) {
            throw new AmazonClientException("Unable to upgrade records", e);
        }
    }
}

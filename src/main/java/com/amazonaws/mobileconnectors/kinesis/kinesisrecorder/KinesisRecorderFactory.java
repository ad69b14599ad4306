/*
 * Builds a KinesisRecorder whose records are kept in a size-capped file store inside the given
 * directory. If a records file from an older layout exists, it starts a background thread that
 * calls upgrade on the new recorder. The recorder is returned at once, so the upgrade may still be
 * running when it is first used.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import java.io.File;

public class KinesisRecorderFactory {
    private static final String RECORD_FILE_NAME = "kinesis_stream_records";

    /**
     * Only directory and config are checked for null; the sender is passed through as given.
     */
    public static KinesisRecorder getRecorder(File directory, final KinesisRecorderConfig config, KinesisStreamRecordSender kinesisStreamRecordSender) {
        if(directory == null || config == null) {
            throw new IllegalArgumentException("You must pass a non-null credentialsProvider, region, directory, and config to KinesisRecordStore");
        } else {
            FileRecordStore fileRecordStore = new FileRecordStore(directory, RECORD_FILE_NAME, config.getMaxStorageSize());
            final KinesisRecorder kinesisRecorder = new KinesisRecorder(kinesisStreamRecordSender, fileRecordStore, config);
            checkUpgrade(directory, kinesisRecorder);
            return kinesisRecorder;
        }
    }

    private static void checkUpgrade(final File directory, final KinesisRecorder kinesisRecorder) {
        File recordsDir = new File(directory, "KinesisRecorder");
        File oldRecordsFile = new File(recordsDir, "KinesisRecords");
        // The older layout lives at directory/KinesisRecorder/KinesisRecords.
        if(oldRecordsFile.isFile()) {
            Thread upgradeThread = new Thread(new Runnable() {
                public void run() {
                    kinesisRecorder.upgrade(directory);
                }
            });
            // The thread is not joined.
            upgradeThread.start();
        }
    }
}

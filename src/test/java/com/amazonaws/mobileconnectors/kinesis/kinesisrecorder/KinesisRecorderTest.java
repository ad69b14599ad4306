/*
 * Tests CustomKinesisStreamRecordSender and KinesisRecorder against RefusingStream, an in-memory
 * AmazonKinesis that keeps each PutRecords request and fails each record whose text starts with
 * "bad". The first test checks a single batch: one partition key per request, refused records
 * handed back, and no request for an empty batch. The second writes a record file in the older
 * layout, waits for the recorder to take it over, then checks the send order, the storage limit,
 * and that a refused record stays queued for the next submission.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KinesisRecorderTest {
    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A stream that refuses the records whose text starts with "bad".
     */
    private static class RefusingStream implements com.amazonaws.services.kinesis.AmazonKinesis {
        /**
         * Requests are kept in arrival order, so tests can count the calls and read what each one
         * carried.
         */
        final List<PutRecordsRequest> requests = new ArrayList<>();

        public PutRecordsResult putRecords(PutRecordsRequest request) {
            requests.add(request);
            List<PutRecordsResultEntry> entries = new ArrayList<>();
            int failed = 0;
            for (PutRecordsRequestEntry entry : request.getRecords()) {
                PutRecordsResultEntry result = new PutRecordsResultEntry();
                // Decoding a duplicate leaves the entry's buffer position unchanged, so the data
                // can be read again later in the test.
                if (StandardCharsets.UTF_8.decode(entry.getData().duplicate()).toString().startsWith("bad")) {
                    // An error code on the result entry is what marks the record as failed;
                    // accepted entries carry no code.
                    result.setErrorCode("ProvisionedThroughputExceededException");
                    failed++;
                }
                entries.add(result);
            }
            PutRecordsResult result = new PutRecordsResult();
            result.setFailedRecordCount(failed);
            result.setRecords(entries);
            return result;
        }
    }

    @Test
    public void sendBatchUsesOneKeyPerBatchAndReturnsRefusedRecords() {
        RefusingStream stream = new RefusingStream();
        int[] keys = {0};
        // The supplier numbers its calls, so finding only "key1" below shows the sender asked for
        // a key once for the whole batch.
        CustomKinesisStreamRecordSender sender = new CustomKinesisStreamRecordSender(stream, "agent", () -> "key" + ++keys[0]);
        List<byte[]> failed = sender.sendBatch("s", Arrays.asList(bytes("ok1"), bytes("bad1"), bytes("ok2")));
        assertEquals(1, failed.size());
        assertArrayEquals(bytes("bad1"), failed.get(0));
        PutRecordsRequest request = stream.requests.get(0);
        assertEquals("s", request.getStreamName());
        HashSet<String> partitionKeys = new HashSet<>();
        for (PutRecordsRequestEntry entry : request.getRecords()) {
            partitionKeys.add(entry.getPartitionKey());
        }
        assertEquals(new HashSet<>(List.of("key1")), partitionKeys);
        // An empty batch returns an empty list without calling the stream, which the count of 1 on
        // the next line confirms.
        assertTrue(sender.sendBatch("s", new ArrayList<>()).isEmpty());
        assertEquals(1, stream.requests.size());
    }

    @Test
    public void recorderUpgradesOldFileKeepsRefusedRecordsAndHonoursTheLimit() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logs");
        File old = new File(new File(dir, "KinesisRecorder"), "KinesisRecords");
        old.getParentFile().mkdirs();
        // One line per record: the stream name, a tab, then the Base64 of the data, here stream
        // "s" with data "old".
        Files.write(old.toPath(), List.of("s\t" + java.util.Base64.getEncoder().encodeToString(bytes("old"))));

        RefusingStream stream = new RefusingStream();
        KinesisRecorder recorder = KinesisRecorderFactory.getRecorder(dir, new KinesisRecorderConfig().withMaxStorageSize(200),
                new CustomKinesisStreamRecordSender(stream, "agent", () -> "k"));
        // The old file may be taken over after getRecorder returns, so the test polls for up to 5
        // seconds for it to disappear.
        long end = System.currentTimeMillis() + 5000;
        while (old.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(old.exists());
        recorder.saveRecord("new", "s");
        recorder.saveRecord("bad", "s");
        // The 300 'x' characters go over the limit of 200, so this record is not stored: the
        // request below carries only three records.
        recorder.saveRecord(new String(new char[300]).replace("\0", "x"), "s");

        // Three records go out in one request; "bad" is refused, so two count as submitted.
        assertEquals(2, recorder.submitAllRecords());
        List<String> sent = new ArrayList<>();
        for (PutRecordsRequestEntry entry : stream.requests.get(0).getRecords()) {
            sent.add(StandardCharsets.UTF_8.decode(entry.getData().duplicate()).toString());
        }
        // The record taken over from the old file comes first, then the new ones in the order they
        // were saved.
        assertEquals(List.of("old", "new", "bad"), sent);

        // Only the refused record is left to send again.
        assertEquals(0, recorder.submitAllRecords());
        // That request holds only the "bad" record, which is refused again, hence the 0 above.
        assertEquals(1, stream.requests.get(1).getRecords().size());
    }
}

/*
 * Sends a batch of byte arrays to a Kinesis stream in one PutRecords call and returns the payloads
 * the service reported as failed. Every record in a batch shares a single partition key from the
 * generator. Result entries are matched to inputs by position, so the returned failures keep input
 * order. Null or empty input skips the network call and yields an empty list.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.kinesis.AmazonKinesis;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomKinesisStreamRecordSender extends KinesisStreamRecordSender {
    private AmazonKinesis client;
    private String userAgent;
    /**
     * Called once per sendBatch, not once per record.
     */
    private PartitionKeyGenerator partitionKeyGenerator;

    public CustomKinesisStreamRecordSender(AmazonKinesis client, String userAgent, PartitionKeyGenerator partitionKeyGenerator) {
        super(client, userAgent);
        this.client = client;
        this.userAgent = userAgent;
        this.partitionKeyGenerator = partitionKeyGenerator;
    }

    public List<byte[]> sendBatch(String streamName, List<byte[]> data) throws AmazonClientException {
        List<byte[]> failures;
        if (data != null && !data.isEmpty()) {
            PutRecordsRequest putRecordsRequest = new PutRecordsRequest();
            putRecordsRequest.setStreamName(streamName);
            List<PutRecordsRequestEntry> putRecordsRequestEntryList = new ArrayList<>(data.size());
            // One key per call, so three payloads in a batch all carry the same partition key.
            String partitionKey = partitionKeyGenerator.generatePartitionKey();
            for(byte[] d : data) {
                PutRecordsRequestEntry putRecordsRequestEntry = new PutRecordsRequestEntry();
                putRecordsRequestEntry.setData(ByteBuffer.wrap(d));
                putRecordsRequestEntry.setPartitionKey(partitionKey);
                putRecordsRequestEntryList.add(putRecordsRequestEntry);
            }
            putRecordsRequest.setRecords(putRecordsRequestEntryList);
            putRecordsRequest.getRequestClientOptions().appendUserAgent(this.userAgent);
            // Any AmazonClientException from the call propagates to the caller, and no failures
            // list is built.
            PutRecordsResult putRecordsResult = this.client.putRecords(putRecordsRequest);
            int size = putRecordsResult.getRecords().size();
            // The capacity is only a sizing hint taken from the reported failure count.
            failures = new ArrayList<>(putRecordsResult.getFailedRecordCount());
            for(int i = 0; i < size; ++i) {
                // A non-null error code marks a failed entry, and index i maps back to
                // data.get(i): if entries 0 and 2 fail, data[0] and data[2] are returned.
                if (putRecordsResult.getRecords().get(i).getErrorCode() != null) {
                    failures.add(data.get(i));
                }
            }
        } else {
            // The returned empty list is immutable, so callers must not add to it.
            failures = Collections.emptyList();
        }
        return failures;
    }
}

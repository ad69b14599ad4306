/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): PutRecords request.
 */
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonWebServiceRequest;

import java.util.List;

/**
 * Carries a PutRecords request's stream name and records as plain settable fields.
 */
public class PutRecordsRequest extends AmazonWebServiceRequest {
    private String streamName;
    private List<PutRecordsRequestEntry> records;

    public String getStreamName() {
        return streamName;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public List<PutRecordsRequestEntry> getRecords() {
        return records;
    }

    public void setRecords(List<PutRecordsRequestEntry> records) {
        this.records = records;
    }
}

/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): PutRecords result, one
 * entry per request record in request order.
 */
package com.amazonaws.services.kinesis.model;

import java.util.List;

public class PutRecordsResult {
    private Integer failedRecordCount;
    private List<PutRecordsResultEntry> records;

    public Integer getFailedRecordCount() {
        return failedRecordCount;
    }

    public void setFailedRecordCount(Integer failedRecordCount) {
        this.failedRecordCount = failedRecordCount;
    }

    public List<PutRecordsResultEntry> getRecords() {
        return records;
    }

    public void setRecords(List<PutRecordsResultEntry> records) {
        this.records = records;
    }
}

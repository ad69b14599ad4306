/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): the outcome of one record;
 * a non-null error code means the stream refused it.
 */
package com.amazonaws.services.kinesis.model;

public class PutRecordsResultEntry {
    private String errorCode;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}

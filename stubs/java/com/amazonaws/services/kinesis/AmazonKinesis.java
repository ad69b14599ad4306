/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): the one Kinesis call the
 * SDK makes.
 */
package com.amazonaws.services.kinesis;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsResult;

public interface AmazonKinesis {
    PutRecordsResult putRecords(PutRecordsRequest putRecordsRequest) throws AmazonClientException;
}

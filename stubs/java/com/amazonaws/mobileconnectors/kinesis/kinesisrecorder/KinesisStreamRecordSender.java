/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): sends one batch of
 * records to a stream and returns those it refused.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.kinesis.AmazonKinesis;

import java.util.List;

public abstract class KinesisStreamRecordSender {

    public KinesisStreamRecordSender(AmazonKinesis client, String userAgent) {
    }

    public abstract List<byte[]> sendBatch(String streamName, List<byte[]> data) throws AmazonClientException;
}

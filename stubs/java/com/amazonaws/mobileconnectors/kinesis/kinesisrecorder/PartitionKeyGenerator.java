/*
 * Stand-in for aws-android-sdk-kinesis (not served by the registries): chooses the partition key
 * of a batch.
 */
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

public interface PartitionKeyGenerator {
    String generatePartitionKey();
}

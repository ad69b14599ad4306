/*
 * Holds nine public strings and converts them to and from an Android Parcel: AWS session
 * credentials, a user id, Kinesis stream and hash, two activation tokens and an API host.
 * writeToParcel writes them in one fixed order, and the Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package com.galdelia.aws;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivationInfo implements Parcelable {

    public String awsAccessKeyId;
    public String awsSecretAccessKey;
    public String awsSessionToken;
    public String userId;
    public String kinesisStream;
    public String kinesisHash;
    public String requestToken;
    public String secretToken;
    public String apiHostUrl;

    /**
     * Android looks up this public static field to rebuild single instances and arrays from a
     * Parcel.
     */
    public static final Creator<ActivationInfo> CREATOR = new Creator<ActivationInfo>() {
        @Override
        public ActivationInfo createFromParcel(Parcel in) {
            return new ActivationInfo(in);
        }

        @Override
        public ActivationInfo[] newArray(int size) {
            return new ActivationInfo[size];
        }
    };

    public ActivationInfo(String awsAccessKeyId,
                          String awsSecretAccessKey,
                          String awsSessionToken,
                          String userId,
                          String kinesisStream,
                          String kinesisHash,
                          String requestToken,
                          String secretToken,
                          String apiHostUrl) {
        this.awsAccessKeyId = awsAccessKeyId;
        this.awsSecretAccessKey = awsSecretAccessKey;
        this.awsSessionToken= awsSessionToken;
        this.userId = userId;
        this.kinesisStream = kinesisStream;
        this.kinesisHash = kinesisHash;
        this.requestToken = requestToken;
        this.secretToken = secretToken;
        this.apiHostUrl = apiHostUrl;
    }

    /**
     * The reads must follow writeToParcel field for field. Since every value is a string, swapping
     * two lines would silently put each value into the other's field.
     */
    protected ActivationInfo(Parcel in) {
        awsAccessKeyId = in.readString();
        awsSecretAccessKey = in.readString();
        awsSessionToken = in.readString();
        userId = in.readString();
        kinesisStream = in.readString();
        kinesisHash = in.readString();
        requestToken = in.readString();
        secretToken = in.readString();
        apiHostUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(awsAccessKeyId);
        dest.writeString(awsSecretAccessKey);
        dest.writeString(awsSessionToken);
        dest.writeString(userId);
        dest.writeString(kinesisStream);
        dest.writeString(kinesisHash);
        dest.writeString(requestToken);
        dest.writeString(secretToken);
        dest.writeString(apiHostUrl);
    }
}

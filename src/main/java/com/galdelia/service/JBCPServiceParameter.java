/*
 * Carries JBCPManager's scan settings across the binder to the scan service. There the service
 * copies most fields into JBCPManager's static settings and uses maxStorageSize and logStorageDir
 * for its event log. The Parcel constructor feeds its reads straight into the main constructor, so
 * the read order must match both the writeToParcel order and the constructor's parameter order.
 */
package com.galdelia.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * JBCPManager の設定値をスキャンサービスへ渡すためのParcelableです。
 * 読み書きの順番は JBCPManager.makeParameter の引数順です。
 */
public class JBCPServiceParameter implements Parcelable {
    public int baseTxPower;
    public double distanceImmediate;
    public double distanceNear;
    public double distanceFar;
    public int scanMode;
    public int gpsInterval;
    public int gpsDistance;
    public int distanceCalculationType;
    public String packageName;
    /**
     * proxyUrl and proxyPort are passed together to JBCPManager.setProxy.
     */
    public String proxyUrl;
    public int proxyPort;
    /**
     * maxStorageSize and logStorageDir size and place the service's EventLog; they do not go into
     * JBCPManager.
     */
    public long maxStorageSize;
    public String logStorageDir;

    public JBCPServiceParameter(int baseTxPower, double distanceImmediate, double distanceNear,
                                double distanceFar, int scanMode, int gpsInterval, int gpsDistance,
                                int distanceCalculationType, String packageName, String proxyUrl,
                                int proxyPort, long maxStorageSize, String logStorageDir) {
        this.baseTxPower = baseTxPower;
        this.distanceImmediate = distanceImmediate;
        this.distanceNear = distanceNear;
        this.distanceFar = distanceFar;
        this.scanMode = scanMode;
        this.gpsInterval = gpsInterval;
        this.gpsDistance = gpsDistance;
        this.distanceCalculationType = distanceCalculationType;
        this.packageName = packageName;
        this.proxyUrl = proxyUrl;
        this.proxyPort = proxyPort;
        this.maxStorageSize = maxStorageSize;
        this.logStorageDir = logStorageDir;
    }

    protected JBCPServiceParameter(Parcel in) {
        // Java evaluates arguments left to right, so each read fills the parameter at its
        // position: the first readInt becomes baseTxPower, the last readString becomes
        // logStorageDir.
        this(in.readInt(), in.readDouble(), in.readDouble(), in.readDouble(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt(), in.readString(), in.readString(),
                in.readInt(), in.readLong(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor parameters. A new field needs the same position here, in
        // the constructor and in the reads.
        dest.writeInt(baseTxPower);
        dest.writeDouble(distanceImmediate);
        dest.writeDouble(distanceNear);
        dest.writeDouble(distanceFar);
        dest.writeInt(scanMode);
        dest.writeInt(gpsInterval);
        dest.writeInt(gpsDistance);
        dest.writeInt(distanceCalculationType);
        dest.writeString(packageName);
        dest.writeString(proxyUrl);
        dest.writeInt(proxyPort);
        dest.writeLong(maxStorageSize);
        dest.writeString(logStorageDir);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JBCPServiceParameter> CREATOR = new Creator<JBCPServiceParameter>() {
        @Override
        public JBCPServiceParameter createFromParcel(Parcel in) {
            return new JBCPServiceParameter(in);
        }

        @Override
        public JBCPServiceParameter[] newArray(int size) {
            return new JBCPServiceParameter[size];
        }
    };
}

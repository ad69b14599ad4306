/*
 * Holds one beacon reading and lets it cross process boundaries as a Parcelable. A reading is its
 * identity, transmit power, RSSI, distance, proximity band, region change, time and an optional
 * GPS position. The uuid/major/minor triple becomes a colon-joined key through makeKey, and the
 * String constructor splits such a key back into a new event. copy duplicates every field so a
 * receiver can hold its own snapshot. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order.
 */
package com.galdelia.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.galdelia.JBCPManager;

import java.util.Date;

/**
 * ビーコン1件の受信結果、またはそこから求めた距離帯・領域の変化です。
 * signal: -1=信号なし、0〜3=近さの段階 / region: 1=進入、2=退出
 */
public class BeaconEvent implements Parcelable {
    /**
     * The String constructor takes the first part of the key as the uuid, so a key parses back
     * into the same triple only while the uuid contains no colon.
     */
    private static final String KEY_SEPARATOR = ":";

    public String uuid;
    public int major;
    public int minor;
    public int power;
    public int rssi;
    public double distance;
    public int signal;
    public int region;
    public long eventTime;
    /**
     * Boxed so that null can mean "no position". writeValue and readValue carry that null across
     * the parcel.
     */
    public Double gpsLatitude;
    public Double gpsLongitude;

    public BeaconEvent(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        // Same clock as BeaconEventManager's analysis, which compares against new Date().
        this.eventTime = new Date().getTime();
    }

    /**
     * makeKey で作ったキーから生成します。
     */
    public BeaconEvent(String key) {
        // For example, "ABC:10:3" gives uuid "ABC", major 10 and minor 3. A non-numeric part
        // throws NumberFormatException, and fewer than three parts throws
        // ArrayIndexOutOfBoundsException. eventTime is set to now, not read from the key.
        this(key.split(KEY_SEPARATOR)[0],
                Integer.parseInt(key.split(KEY_SEPARATOR)[1]),
                Integer.parseInt(key.split(KEY_SEPARATOR)[2]));
    }

    public static String makeKey(String uuid, int major, int minor) {
        // For example, makeKey("ABC", 10, 3) returns "ABC:10:3".
        return uuid + KEY_SEPARATOR + major + KEY_SEPARATOR + minor;
    }

    public String getKey() {
        return makeKey(uuid, major, minor);
    }

    public BeaconEvent copy() {
        // The three-argument constructor stamps the current time, so eventTime is copied back
        // further down to keep the original reading's time.
        BeaconEvent ev = new BeaconEvent(uuid, major, minor);
        ev.power = power;
        ev.rssi = rssi;
        ev.distance = distance;
        ev.signal = signal;
        ev.region = region;
        ev.eventTime = eventTime;
        ev.gpsLatitude = gpsLatitude;
        ev.gpsLongitude = gpsLongitude;
        return ev;
    }

    public String strRegion() {
        // Any value other than the enter or exit constant, such as the default 0, yields
        // "unknown".
        return region == JBCPManager.ENTER_REGION ? "in" : region == JBCPManager.EXIT_REGION ? "out" : "unknown";
    }

    public String strSignal() {
        // Values outside 0 to 3, including -1, fall to "nosignal".
        switch (signal) {
            case 0:
                return "area";
            case 1:
                return "far";
            case 2:
                return "near";
            case 3:
                return "immediate";
            default:
                return "nosignal";
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a field added to one must be added at
     * the same position in the other.
     */
    protected BeaconEvent(Parcel in) {
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        power = in.readInt();
        rssi = in.readInt();
        distance = in.readDouble();
        signal = in.readInt();
        region = in.readInt();
        eventTime = in.readLong();
        gpsLatitude = (Double) in.readValue(Double.class.getClassLoader());
        gpsLongitude = (Double) in.readValue(Double.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(power);
        dest.writeInt(rssi);
        dest.writeDouble(distance);
        dest.writeInt(signal);
        dest.writeInt(region);
        dest.writeLong(eventTime);
        dest.writeValue(gpsLatitude);
        dest.writeValue(gpsLongitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BeaconEvent> CREATOR = new Creator<BeaconEvent>() {
        @Override
        public BeaconEvent createFromParcel(Parcel in) {
            return new BeaconEvent(in);
        }

        @Override
        public BeaconEvent[] newArray(int size) {
            return new BeaconEvent[size];
        }
    };
}

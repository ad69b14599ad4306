package com.sellara.master.photoframe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Preview values CameraProcessor needs again after the fragment is recreated.
 */
public class ImageParameters implements Parcelable {
    /**
     * Rotation given to Camera.setDisplayOrientation, in degrees.
     */
    public int mDisplayOrientation;
    /**
     * Rotation of the screen when the preview was set up, in degrees.
     */
    public int mLayoutOrientation;

    public ImageParameters() {
    }

    protected ImageParameters(Parcel in) {
        mDisplayOrientation = in.readInt();
        mLayoutOrientation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mDisplayOrientation);
        dest.writeInt(mLayoutOrientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageParameters> CREATOR = new Creator<ImageParameters>() {
        @Override
        public ImageParameters createFromParcel(Parcel in) {
            return new ImageParameters(in);
        }

        @Override
        public ImageParameters[] newArray(int size) {
            return new ImageParameters[size];
        }
    };
}

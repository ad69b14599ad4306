/*
 * Callback whose onCall does nothing until a subclass overrides it. It is Parcelable but writes no
 * fields and reads none, so createFromParcel always returns a plain base instance.
 */
package com.sellara.master.Support;

import android.os.Parcel;
import android.os.Parcelable;

public class ObjectCallHandler<T> implements Parcelable
{
    public void onCall(T object)
    {}

    public static final Parcelable.Creator<ObjectCallHandler> CREATOR = new Parcelable.Creator<ObjectCallHandler>()
    {
        @Override
        public ObjectCallHandler createFromParcel(Parcel in)
        {
            return new ObjectCallHandler(in);
        }

        @Override
        public ObjectCallHandler[] newArray(int size)
        {
            return new ObjectCallHandler[size];
        }
    };

    public ObjectCallHandler()
    {
    }

    protected ObjectCallHandler(Parcel in)
    {
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcelled form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }
}

package com.torvetia.meter.adapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One of the panelist's devices that the login answered with: its name, whether it is metered
 * already, and its mobile id, with which the chosen device logs in.
 */
public class DeviceItem implements Parcelable {

    public final String name;
    public final boolean metered;
    public final String mobileId;

    public DeviceItem(String name, boolean metered, String mobileId) {
        this.name = name;
        this.metered = metered;
        this.mobileId = mobileId;
    }

    protected DeviceItem(Parcel in) {
        name = in.readString();
        metered = in.readInt() != 0;
        mobileId = in.readString();
    }

    public static final Creator<DeviceItem> CREATOR = new Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeInt(metered ? 1 : 0);
        parcel.writeString(mobileId);
    }

    @Override
    public String toString() {
        return name;
    }
}

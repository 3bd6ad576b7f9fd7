/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * A mesh beacon seen in an advertisement, kept as its raw octets (beacon type first), and
 * carried through a Parcel.
 */
package no.nordicsemi.android.meshprovisioner;

import android.os.Parcel;
import android.os.Parcelable;

public class MeshBeacon implements Parcelable {

    private final byte[] beaconData;

    public MeshBeacon(final byte[] beaconData) {
        this.beaconData = beaconData.clone();
    }

    protected MeshBeacon(final Parcel in) {
        beaconData = in.createByteArray();
    }

    public static final Creator<MeshBeacon> CREATOR = new Creator<MeshBeacon>() {
        @Override
        public MeshBeacon createFromParcel(final Parcel in) {
            return new MeshBeacon(in);
        }

        @Override
        public MeshBeacon[] newArray(final int size) {
            return new MeshBeacon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeByteArray(beaconData);
    }
}

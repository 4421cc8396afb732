package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import app.connect.ParcelCreator;
import app.parcel.ParcelableBase;

/**
 * A named feature and the version offered of it.
 */
public final class FeatureEntry extends ParcelableBase {
    public static final Parcelable.Creator<FeatureEntry> CREATOR = new ParcelCreator(1);
    public final String name;
    public final long version;

    public FeatureEntry(String name, long version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeLong(version);
    }
}

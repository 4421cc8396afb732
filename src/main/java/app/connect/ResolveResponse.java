/*
 * Parcelable response holding extras, feature entries, a version number and connection details.
 * writeToParcel writes them as numbered fields through ParcelWriter, and CREATOR rebuilds
 * instances.
 */
package app.connect;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.FeatureEntry;
import app.parcel.ParcelableBase;
import app.support.ParcelWriter;

public final class ResolveResponse extends ParcelableBase {
    public static final Parcelable.Creator<ResolveResponse> CREATOR = new ParcelCreator(5);
    public ConnectionDetails connectionResult;
    public Bundle extras;
    public int version;
    public FeatureEntry[] features;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.begin(parcel, 20293);
        ParcelWriter.writeBundle(parcel, 1, this.extras);
        ParcelWriter.writeTypedArray(parcel, 2, this.features, flags);
        // The int field needs its header written by hand, with id 3 and a 4-byte size, because the
        // value is then written straight to the parcel.
        ParcelWriter.writeHeader(parcel, 3, 4);
        parcel.writeInt(this.version);
        ParcelWriter.writeParcelable(parcel, 4, this.connectionResult, flags);
        // Closes the block that begin opened, using the position it returned.
        ParcelWriter.finish(parcel, header);
    }
}

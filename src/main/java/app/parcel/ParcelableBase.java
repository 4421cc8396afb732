package app.parcel;

import android.os.Parcelable;

/**
 * Base of the app's parcelables, none of which carries file descriptors.
 */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}

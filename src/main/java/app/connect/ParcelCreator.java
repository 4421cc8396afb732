package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.common.FeatureEntry;

/**
 * Creator of the parcelable kinds: 1 FeatureEntry, 2 ConnectionDetails, 5 ResolveResponse, which
 * is read back field by field in the format ParcelWriter writes.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 1:
                return new FeatureEntry(parcel.readString(), parcel.readLong());
            case 2:
                return new ConnectionDetails(parcel.readInt(), parcel.readString());
            default:
                return readResolveResponse(parcel);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 1:
                return new FeatureEntry[size];
            case 2:
                return new ConnectionDetails[size];
            default:
                return new ResolveResponse[size];
        }
    }

    private static ResolveResponse readResolveResponse(Parcel parcel) {
        ResolveResponse response = new ResolveResponse();
        int end = readSize(parcel, parcel.readInt()) + parcel.dataPosition();
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int size = readSize(parcel, header);
            int start = parcel.dataPosition();
            switch (header & 0xFFFF) {
                case 1:
                    response.extras = parcel.readBundle(ResolveResponse.class.getClassLoader());
                    break;
                case 2:
                    response.features = parcel.createTypedArray(FeatureEntry.CREATOR);
                    break;
                case 3:
                    response.version = parcel.readInt();
                    break;
                case 4:
                    response.connectionResult = ConnectionDetails.CREATOR.createFromParcel(parcel);
                    break;
                default:
                    break;
            }
            // Unknown fields are skipped by their size.
            parcel.setDataPosition(start + size);
        }
        return response;
    }

    /** A size of 0xFFFF in the header's upper half means the size follows as its own int. */
    private static int readSize(Parcel parcel, int header) {
        int size = header >>> 16;
        return size == 0xFFFF ? parcel.readInt() : size;
    }
}

package app.connect;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelableBase;

/**
 * The connection result a resolve response carries: its status code and message.
 */
public final class ConnectionDetails extends ParcelableBase {
    public static final Parcelable.Creator<ConnectionDetails> CREATOR = new ParcelCreator(2);
    public final int statusCode;
    public final String message;

    public ConnectionDetails(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(statusCode);
        parcel.writeString(message);
    }
}

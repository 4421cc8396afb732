package app.connect;

import android.app.PendingIntent;
import android.os.Bundle;

import app.common.ConnectionStatus;

/**
 * A connection outcome for a client: a status code and a bundle that may hold the resolution
 * ("pendingIntent") of a failure.
 */
public abstract class BaseCallback {
    public final int code;
    public final Bundle bundle;

    protected BaseCallback(com.google.android.gms.common.internal.a_2 client, int code, Bundle bundle) {
        this.code = code;
        this.bundle = bundle;
    }

    /** The success path; true when it has reported the outcome itself. */
    public abstract boolean onConnectionSuccess();

    public abstract void onStatusChanged(ConnectionStatus status);

    /** Code 0 takes the success path; any other outcome is reported as its status. */
    public final void deliver() {
        if (code == ConnectionStatus.SUCCESS.code && onConnectionSuccess()) {
            return;
        }
        PendingIntent resolution = bundle == null ? null : bundle.getParcelable("pendingIntent");
        onStatusChanged(new ConnectionStatus(code, resolution));
    }
}

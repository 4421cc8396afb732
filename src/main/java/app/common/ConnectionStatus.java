package app.common;

import android.app.PendingIntent;

/**
 * Outcome of a connection attempt: a status code (0 is success) and, for a failure the user can
 * resolve, the intent that resolves it.
 */
public final class ConnectionStatus {
    public static final ConnectionStatus SUCCESS = new ConnectionStatus(0, null);

    public final int code;
    public final PendingIntent resolution;

    public ConnectionStatus(int code, PendingIntent resolution) {
        this.code = code;
        this.resolution = resolution;
    }
}

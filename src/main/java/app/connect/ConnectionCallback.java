/*
 * Passes BaseCallback's connection events to the client given at construction. Both a successful
 * connection and each status change become a ConnectionStatus handed to client.i.a.
 */
package app.connect;

import android.os.Bundle;

import app.common.ConnectionStatus;

public final class ConnectionCallback extends BaseCallback {
    public final com.google.android.gms.common.internal.a_2 client;

    public ConnectionCallback(com.google.android.gms.common.internal.a_2 client, int code, Bundle bundle) {
        super(client, code, bundle);
        // Kept here with its concrete type so that both overrides can reach its i field.
        this.client = client;
    }

    @Override // app.connect.BaseCallback
    public final boolean onConnectionSuccess() {
        // Reports SUCCESS to the client and always returns true.
        this.client.i.a(ConnectionStatus.SUCCESS);
        return true;
    }

    @Override // app.connect.BaseCallback
    public final void onStatusChanged(ConnectionStatus status) {
        this.client.i.a(status);
    }
}

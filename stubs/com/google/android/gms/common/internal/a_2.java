// Stand-in for the Play-services client that app.connect.ConnectionCallback reports to (Play
// services are not served by the registries): field i receives each connection status.
package com.google.android.gms.common.internal;

import app.common.ConnectionStatus;

public class a_2 {
    public final Reporter i;

    public a_2(Reporter reporter) {
        this.i = reporter;
    }

    public interface Reporter {
        void a(ConnectionStatus status);
    }
}

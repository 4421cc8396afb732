// Stand-in for the Play-services client that app.connect.ConnectionCallback reports to (a_2 is a
// shortened name that no published Play-services artifact holds, and its reporter takes the app's
// own app.common.ConnectionStatus): field i receives each connection status.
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

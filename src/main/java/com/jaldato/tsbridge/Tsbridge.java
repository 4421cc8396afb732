package com.jaldato.tsbridge;

import go.Seq;

/**
 * Package class of the Go core's tsbridge package. Its initialization loads the native library
 * through go.Seq, and its static natives are the package functions that install process-wide hooks.
 */
public abstract class Tsbridge {
    static {
        Seq.touch();
        _init();
    }

    private Tsbridge() {
    }

    /** Forces class initialization, so the Go package is set up before any of its objects is used. */
    public static void touch() {
    }

    private static native void _init();

    /** Installs the protector every socket the core opens is handed to before it connects. */
    public static native void setSocketProtector(SocketProtector protector);

    /** Installs the lister the core asks for the device's network interfaces. */
    public static native void setInterfaceLister(InterfaceLister lister);
}

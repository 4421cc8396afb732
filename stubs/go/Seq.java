// Stand-in for gomobile's Java runtime class go.Seq. It loads the native library "gojni" that a
// gomobile build ships; none is shipped here, so its class initialization fails and
// GoTsCore.tryLoad falls back to MockTsCore.
package go;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private Seq() {
    }

    /** Forces class initialization, and with it the native library load. */
    public static void touch() {
    }

    /** Takes one more reference on the Go object refnum, on behalf of the Java proxy. */
    public static native void incGoRef(int refnum, Proxy proxy);

    /** Ties the Go object refnum to the proxy, so it is released when the proxy is collected. */
    public static native void trackGoRef(int refnum, Proxy proxy);

    /** A Java handle of a Go object. */
    public interface Proxy {
        int incRefnum();
    }
}

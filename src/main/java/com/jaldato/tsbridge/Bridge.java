/*
 * Java-side handle to a native Go object, reached through gomobile's go.Seq reference machinery.
 * The String constructor calls the native factory, which returns an integer refnum, and Seq then
 * tracks that refnum against this Java object. Every other method is native and acts on the Go
 * object named by refnum. The set… methods hand Java implementations of this package's interfaces
 * to the native side. The on… methods push captured bytes the other way. Most calls return their
 * result as a single String.
 */
package com.jaldato.tsbridge;

import go.Seq;

import java.util.Arrays;

public final class Bridge implements Seq.Proxy {
    /**
     * Assigned in the static block rather than inline, so it is not a compile-time constant and
     * callers read it at run time.
     */
    public static final int RESERVED;

    static {
        RESERVED = 0;
        // Runs once on class load, so Tsbridge.touch() has already run before any instance exists
        // or any native method here is called.
        Tsbridge.touch();
    }

    /**
     * Names the Go object on the native side; final, so one Bridge refers to the same Go object
     * for its whole life.
     */
    public final int refnum;

    /**
     * Seq calls this when the proxy is passed back into Go: it adds a Go-side reference for refnum
     * and returns it so the native call can find the object.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Builds a new native object from configJSON, then registers the returned refnum with Seq so
     * the Go reference follows this Java object's lifetime; the refnum must exist before
     * trackGoRef is called.
     */
    public Bridge(String configJSON) {
        this.refnum = __NewBridge(configJSON);
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Private factory returning the new object's refnum, so callers must go through the
     * constructor that also registers it.
     */
    private static native int __NewBridge(String configJSON);

    /**
     * Wraps a Go object that already exists, using a refnum that came from native code; nothing
     * new is created, only tracking is registered.
     */
    public Bridge(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * upWithTUN is the variant that also passes an int file descriptor and an MTU along with the
     * same three strings.
     */
    public native void up(String authKey, String hostname, String controlURL);

    public native void upWithTUN(String authKey, String hostname, String controlURL, int tunFd, int mtu);

    public native void down();

    public native String tunName();

    /**
     * Timeouts in this class are passed as int milliseconds wherever a parameter is named
     * timeoutMs.
     */
    public native String ping(String peerIP, int timeoutMs);

    public native String status();

    public native String peers();

    public native String enableMeshMsg(boolean enable);

    /**
     * The payload crosses as a base64 String, not a byte[], so callers must encode before sending.
     */
    public native String meshMsgSend(String peerIP, String base64Payload, int timeoutMs);

    public native String meshMsgDrain();

    public native String meshMsgStatus();

    public native String openPortForward(String service, int localPort, int timeoutMs);

    public native String enableMeshExec(boolean enable);

    public native String meshExecOpen(String command, int rows, int cols, int timeoutMs, String workingDir);

    /**
     * Takes a single config string in place of the separate command, size, timeout and directory
     * arguments of meshExecOpen.
     */
    public native String meshExecOpenV2(String configJSON);

    public native String meshExecStatus();

    /**
     * The meshExec session calls identify a session by int, while the forward-closing calls below
     * take a String sessionID.
     */
    public native String meshExecWrite(int sessionID, String base64Data);

    public native String meshExecResize(int sessionID, int rows, int cols);

    public native String meshExecRead(int sessionID);

    public native String meshExecClose(int sessionID);

    public native String meshExecTerminate(String signal);

    public native String openIngressForward(int listenPort, int dialLocalPort);

    public native String openIngressUDPForward(int listenPort, int dialLocalPort);

    public native String closePortForward(String sessionID);

    public native String closeIngressForward(String sessionID);

    public native String closeIngressUDPForward(String sessionID);

    public native String activeForwardsJSON();

    public native String taildropSend(String peerIP, String fileName, String base64Content);

    public native String taildropTargets();

    public native String taildropIncoming();

    public native String taildropAccept(String id, String destDir);

    public native String taildropDelete(String id);

    public native String enableMeshFS(boolean enable, boolean writable, String rootPath);

    public native String setMeshFSWritable(boolean writable);

    public native String meshFSStatus();

    public native String wakePeer(String peerIP);

    /**
     * Each sftp call takes host, path, timeoutMs and port as separate arguments; upload and
     * download also take a transferID string, the same kind of value sftpCancel accepts.
     */
    public native String sftpList(String host, String path, int timeoutMs, int port);

    public native String sftpStat(String host, String path, int timeoutMs, int port);

    public native String sftpMkdir(String host, String path, int timeoutMs, int port);

    public native String sftpDelete(String host, String path, boolean recursive, int timeoutMs, int port);

    public native String sftpRename(String host, String oldPath, String newPath, int timeoutMs, int port);

    public native String sftpUpload(String host, String remotePath, String localPath, String transferID, int timeoutMs, int port);

    public native String sftpDownload(String host, String remotePath, String localPath, String transferID, int timeoutMs, int port);

    public native String sftpCancel(String transferID);

    public native String startProxy(String listenAddr, String upstreamURL);

    public native String stopProxy();

    public native String proxyStatus();

    public native String networkChanged();

    public native String tailnetPrefixesJSON();

    public native String diagnoseDNS(String host);

    public native void setSystemDNS(String dns);

    public native void setDNSOverride(String host, String ip);

    public native void clearDNSOverride();

    public native String setExitNode(String peerID);

    public native String setAcceptRoutes(boolean accept);

    public native String enableDeskStream(boolean viewOnly);

    public native String deskStreamStatus();

    public native String deskStreamViewers();

    public native String deskStreamConnect(String peerIP, String authKey, boolean enableClipboard);

    /**
     * Extends deskStreamConnect with a long reconnect grace in seconds plus audio and view-only
     * flags.
     */
    public native String deskStreamConnectOpts(String peerIP, String authKey, long reconnectGraceSec, boolean enableAudio, boolean enableClipboard, boolean viewOnly);

    public native void closeAllMeshSessions();

    public native void closeAllDeskStreams();

    public native String deskStreamClipboard(int sessionID, String text);

    public native String deskStreamClipboardImage(int sessionID, String base64Png);

    public native String deskStreamClipboardPoll(int sessionID);

    public native String deskStreamNoteFit(int sessionID, String geom);

    public native String deskStreamKick(int sessionID);

    public native String deskStreamSendInput(int sessionID, String msgJSON);

    public native String deskStreamCursor(int sessionID, long outW);

    public native String deskStreamStats(int sessionID);

    public native String deskStreamSetViewOnly(int sessionID, boolean viewOnly);

    /**
     * Each set… method from here on passes a Java object to the native side, which then calls back
     * into that object's interface methods.
     */
    public native void setDeskCapturer(DeskCapturer c);

    public native void setDeskStreamSink(DeskStreamSink s);

    public native void setDeskViewersListener(DeskViewersListener l);

    public native void emitCurrentDeskViewers();

    public native void setDeskHostAttentionListener(DeskHostAttentionListener l);

    public native void setCursorListener(CursorListener l);

    public native void setDeskHIDInjector(DeskHIDInjector injector);

    /**
     * These three go the other way: Java code pushes raw bytes and a header string for a frame, a
     * cursor or audio into native code.
     */
    public native void onDeskFrame(byte[] frameBytes, String headerJSON);

    public native void onDeskCursor(byte[] cursorBytes, String headerJSON);

    public native void onDeskAudio(byte[] audioBytes, String headerJSON);

    public native void onDeskCapturerLog(String level, String message);

    public native void setDeskAudioCapturer(DeskAudioCapturer c);

    public native void setDeskAudioSink(DeskAudioSink s);

    public native void setDeskClipboard(DeskClipboard c);

    public native void setDeskDragExtractor(DeskDragExtractor de);

    public native String deskDragOut(int sessionID);

    public native void setDeskLocalDrag(DeskLocalDrag ld);

    public native String deskDragStage(int sessionID, String token);

    /**
     * Engine connections are closed by a long engineID through deskStreamCloseForEngine, not by
     * the int session IDs that deskStreamClose takes.
     */
    public native String deskStreamConnectForEngine(String peerIP, String authKey, long reconnectGraceSec, boolean enableClipboard);

    public native String deskStreamConnectDirect(String peerIP, String authKey, boolean enableClipboard);

    public native String deskStreamCloseForEngine(long engineID);

    public native String deskStreamClose(int sessionID);

    public native String deskHostLease(boolean grant, long ttlSeconds);

    public native String deskFileSend(int sessionID, String path);

    public native String deskFileTransfersPoll(int sessionID);

    public native String clearRoutePrefs();

    public native String deskFileCancel(int sessionID, String id);

    public native void setPacketFlow(PacketFlow p);

    public native void setListener(StatusListener l);

    public native String setSystemProxy(boolean enable, String socksAddr);

    public native String logout();

    /**
     * The headers and the body are both passed as strings, with the body base64-encoded, so no
     * byte arrays cross the boundary here.
     */
    public native String nativeHTTP(String method, String url, String headersJSON, String bodyBase64);

    public native String version();

    public native String selfStatus();

    public native String rebindMagicsock();

    public native String setAdvertiseRoutes(String csv);

    public native String setAdvertiseExitNode(boolean on);

    public native String logs(long lastSeq);

    /**
     * Compares no state: any Bridge equals any other Bridge, whatever its refnum; only null and
     * other types give false.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Bridge)) {
            return false;
        }
        Bridge that = (Bridge)o;
        return true;
    }

    /**
     * Hashes an empty array, so every instance returns the same value, which stays consistent with
     * equals above.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    /**
     * Appends no fields, so the result is always Bridge{}.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Bridge").append("{");
        return b.append("}").toString();
    }
}

/*
 * Simulates the TsCore bridge with no network behind it; the only mutable state is the connection
 * state, control URL, hostname and listener, all written under one lock. status() turns the first
 * three into the JSON that the listener receives. up() and down() change the state and notify the
 * listener after releasing the lock, and up() completes later through a task posted to the main
 * looper. Most other operations return fixed success, error or empty JSON, while installing a desk
 * capturer or HID injector and pushing a desk frame throw UnsupportedOperationException.
 */
package com.jaldato;

import android.os.Handler;
import android.os.Looper;

import app.functional.UnaryFn;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Stub implementation of {@link TsCore} with no real tailnet behind it.
 *
 * State machine:
 *   Stopped  --up()-->  Starting  --600 ms-->  NeedsLogin (blank key)
 *                                              ---- or ----
 *                                              Running  (key non-blank)
 *                                            --down()--> Stopped
 *
 * The listener fires on every transition. `peers()` returns an empty array,
 * `ping()` returns ok=false.
 */
public final class MockTsCore implements TsCore {

    /**
     * Guards state, controlURL and hostname, and every assignment of listener.
     */
    private final Object lock = new Object();
    /**
     * Starts as a no-op rather than null, so up() and down() can notify before setListener has
     * been called.
     */
    private UnaryFn listener = s -> Unit.INSTANCE;
    private String state = "Stopped";
    private String controlURL = "";
    private String hostname = "";

    @Override
    public String version() {
        return "tsbridge-android/0.0.1-mock";
    }

    @Override
    public String status() {
        try {
            // Reading all fields under the lock gives one consistent snapshot, e.g.
            // {"state":"Stopped","controlURL":"","hostname":"","version":"tsbridge-android/0.0.1-mock"}
            // before any up().
            synchronized (lock) {
                JSONObject o = new JSONObject();
                o.put("state", state);
                o.put("controlURL", controlURL);
                o.put("hostname", hostname);
                o.put("version", version());
                return o.toString();
            }
        } catch (JSONException e) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's flow
            // check, and the checked JSONException escapes without a throws clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String selfStatus() {
        return "{}";
    }

    @Override
    public String peers() {
        // An empty JSON array, so callers see a tailnet with no peers.
        return "[]";
    }

    @Override
    public String ping(String peer, int timeoutMs) {
        // Returns at once with ok false, whatever the peer or timeout.
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String wakePeer(String peer) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String up(String controlURL, String authKey, String hostname,
                     int tunFd, int tunMTU) {
        // The three fields are updated together so status() cannot observe the new URL with the
        // old state; tunFd and tunMTU are ignored.
        synchronized (lock) {
            this.controlURL = controlURL;
            this.hostname = hostname;
            this.state = "Starting";
        }
        // Called after the lock is released; status() takes the lock again, and the listener sees
        // state "Starting".
        listener.invoke(status());
        // Simulate async handshake.
        Handler h = new Handler(Looper.getMainLooper());
        // A down() within 600 ms wins: the task then finds the state no longer Starting and
        // changes nothing.
        h.postDelayed(() -> {
            // The task runs on the main thread whichever thread called up(). A task from an
            // earlier up() is not told apart from a later one: the first to run while the state is
            // Starting makes the transition, and the rest return.
            synchronized (lock) {
                if (!"Starting".equals(state)) {
                    return;
                }
                // Whitespace counts as blank, so authKey "  " yields NeedsLogin and "abc" yields
                // Running.
                state = StringsKt.isBlank(authKey) ? "NeedsLogin" : "Running";
            }
            listener.invoke(status());
        }, 600);
        // Returns before the delayed transition has run.
        return null;
    }

    @Override
    public String down() {
        synchronized (lock) {
            // Set unconditionally, so a down() while already Stopped still notifies the listener.
            state = "Stopped";
        }
        listener.invoke(status());
        return null;
    }

    @Override
    public String logout() {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public void setListener(UnaryFn cb) {
        synchronized (lock) {
            // Only the assignment is locked; the notification below runs outside it.
            listener = cb;
        }
        // Pushes the current status to the new callback straight away, so it need not wait for the
        // next transition; it uses cb, not the field.
        cb.invoke(status());
    }

    @Override
    public void installInterfaceLister(Function0<String> lister) {
        // Mock has no real net stack to query.
    }

    @Override
    public void installProtector(UnaryFn protector) {
        // No real socket to protect in mock mode.
    }

    @Override
    public Pair<String, String> cachedIPs(String host) {
        // A pair of two empty strings for any host.
        return new Pair<>("", "");
    }

    @Override
    public String cachedIPsJSON() {
        // The JSON form of the empty pair returned by cachedIPs.
        return "{\"ipv4\":\"\",\"ipv6\":\"\"}";
    }

    // ─────────── Exit node + routes ────────────────────────────────────────

    @Override
    public String setExitNode(String nodeNameOrEmpty) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String setAdvertiseExitNode(boolean enabled) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String setAdvertiseRoutes(String routesCSV) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String setAcceptRoutes(boolean enabled) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String persistedExitNodeID(String userID) {
        // Empty for every user ID, as nothing is persisted.
        return "";
    }

    @Override
    public String clearRoutePrefs() {
        // Reports success because there are no stored preferences to clear.
        return "{\"ok\":true}";
    }

    // ─────────── TCP forwarding ────────────────────────────────────────────
    // Mock mode never opens real tunnels.

    @Override
    public String openPortForward(String target, int port, int localPort) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String closePortForward(String forwardID) {
        // Reports success for any ID, even though openPortForward never creates one.
        return "{\"ok\":true}";
    }

    @Override
    public String openIngressForward(int listenPort, int targetPort) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String closeIngressForward(String forwardID) {
        return "{\"ok\":true}";
    }

    @Override
    public String activeForwards() {
        // Keeps the shape of the real result, an empty byTarget object and an empty withToken
        // array, so parsers need no special case.
        return "{\"byTarget\":{},\"withToken\":[]}";
    }

    // ─────────── Disk-less MeshFS ──────────────────────────────────────────

    @Override
    public String enableMeshFS(boolean enabled, boolean writable, String root) {
        // Reports the call as accepted but the service as not running, regardless of the
        // arguments.
        return "{\"ok\":true,\"running\":false}";
    }

    @Override
    public String meshFSStatus() {
        // Always "not running"; enableMeshFS never starts anything.
        return "{\"ok\":true,\"running\":false}";
    }

    @Override
    public String setMeshFSWritable(boolean on) {
        // Accepted, but nothing is running to become writable.
        return "{\"ok\":true,\"running\":false}";
    }

    // ─────────── Mesh messaging ────────────────────────────────────────────

    @Override
    public String enableMeshMsg(boolean enabled) {
        // Accepted but never running, whatever enabled is.
        return "{\"ok\":true,\"running\":false}";
    }

    @Override
    public String meshMsgSend(String host, String body, int timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String meshMsgDrain() {
        // Empty array: no messages can arrive.
        return "[]";
    }

    // ─────────── Mesh exec ─────────────────────────────────────────────────

    @Override
    public String enableMeshExec(boolean enabled) {
        // Accepted but never running.
        return "{\"ok\":true,\"running\":false}";
    }

    @Override
    public String meshExecStatus() {
        return "{\"ok\":true,\"running\":false}";
    }

    @Override
    public String meshExecOpen(String host, int cols, int rows, int timeoutMs, String command) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String meshExecWrite(int sessionId, String base64) {
        // Succeeds for any sessionId, though meshExecOpen never yields a session.
        return "{\"ok\":true}";
    }

    @Override
    public String meshExecResize(int sessionId, int cols, int rows) {
        return "{\"ok\":true}";
    }

    @Override
    public String meshExecRead(int sessionId) {
        // Reporting end of stream lets a polling reader finish on its first read.
        return "{\"eof\":true}";
    }

    @Override
    public String meshExecClose(int sessionId) {
        // Closing any ID succeeds.
        return "{\"ok\":true}";
    }

    @Override
    public String meshExecOpenV2(String argsJson) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String meshExecTerminate(String sessionID) {
        // Fails for every session ID, including ones the caller never opened.
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    // ─────────── SFTP ──────────────────────────────────────────────────────

    @Override
    public String sftpList(String host, String path, int port, int timeoutMs) {
        // Every SFTP call fails the same way, whatever host, port or timeout.
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String sftpStat(String host, String path, int port, int timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String sftpMkdir(String host, String path, int port, int timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String sftpRename(String host, String fromPath, String toPath, int port, int timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String sftpDelete(String host, String path, boolean recursive, int port, int timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String sftpDownload(String host, String remotePath, String localPath, String transferID,
                               int port, int timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String sftpUpload(String host, String localPath, String remotePath, String transferID,
                             int port, int timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String sftpCancel(String transferID) {
        // Fails even for IDs from a transfer that was never started.
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    // ─────────── Exit-node API proxy ───────────────────────────────────────

    @Override
    public String startProxy(String mode, String listenAddr) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String stopProxy() {
        // Stopping succeeds since the proxy is never running.
        return "{\"ok\":true,\"running\":false}";
    }

    @Override
    public String proxyStatus() {
        // Always idle, matching startProxy's failure.
        return "{\"ok\":true,\"running\":false}";
    }

    @Override
    public void setSystemDNS(String dnsServersCSV) {
        // no-op in mock mode
    }

    // ─────────── System HTTP proxy ─────────────────────────────────────────

    @Override
    public String setSystemProxy(boolean enable, String endpoint) {
        // applied and available are both false, so callers can tell the request was accepted but
        // had no effect.
        return "{\"ok\":true,\"applied\":false,\"available\":false}";
    }

    @Override
    public String logs(long since) {
        // Ignores since and reports no log entries.
        return "[]";
    }

    @Override
    public String nativeHTTP(String method, String url, String headersJSON, String bodyBase64) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public void setDNSOverride(String host, String addr) { }

    @Override
    public void clearDNSOverride() { }

    /**
     * Reports success without doing anything.
     */
    @Override
    public String rebindMagicsock() { return "{\"ok\":true}"; }

    // ═══════════════════════════════════════════════════════════════════════
    // Stream desk.
    //
    // Mock mode has no real tailnet to host or reach a desk on, so it reports
    // `supported:false` / "not running", and hosting entry points throw.
    // ═══════════════════════════════════════════════════════════════════════

    @Override public String enableDeskStream(boolean enabled) {
        // supported false tells callers the desk feature is absent, not merely switched off.
        return "{\"ok\":true,\"running\":false,\"supported\":false}";
    }

    @Override public String deskStreamStatus() {
        return "{\"ok\":true,\"running\":false,\"supported\":false}";
    }

    @Override public void installDeskCapturer(DeskCapturerBackend backend) {
        // Throws instead of ignoring the backend, so hosting setup fails at the call rather than
        // silently capturing nothing.
        throw new UnsupportedOperationException(
            "Android screen hosting requires the real tsbridge native library"
        );
    }

    @Override public void installDeskHIDInjector(DeskHIDBackend backend) {
        throw new UnsupportedOperationException(
            "Android remote input requires the real tsbridge native library"
        );
    }

    /**
     * Removing a backend is a no-op, so teardown code runs even though installation always throws.
     */
    @Override public void uninstallDeskCapturer(DeskCapturerBackend backend) {
    }

    @Override public void uninstallDeskHIDInjector(DeskHIDBackend backend) {
    }

    /**
     * The callback is discarded and never invoked, as are those of the two listener setters below.
     */
    @Override public void setCursorListener(UnaryFn cb) {
    }

    @Override public void setDeskHostAttentionListener(UnaryFn cb) {
    }

    @Override public void setDeskViewersListener(UnaryFn cb) {
    }

    @Override public String deskStreamViewers() {
        // An empty viewers list with running false.
        return "{\"ok\":true,\"running\":false,\"viewers\":[]}";
    }

    /**
     * The sink is dropped; no frames ever reach it.
     */
    @Override public void installDeskStreamSink(DeskStreamSink sink) {
    }

    @Override public String deskStreamConnect(String target, String pinNoColon, boolean viewOnly) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskStreamConnectOpts(String target, String ticket,
                                                  long expUnix, boolean muted, boolean viewOnly,
                                                  boolean enableClipboard) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskStreamSendInput(int sessionId, String eventJSON) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskStreamSetViewOnly(int sessionId, boolean viewOnly) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskStreamKick(int sessionId) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskStreamClipboard(int sessionId, String text) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskStreamStats(int sessionId) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    /**
     * Closing any session ID succeeds.
     */
    @Override public String deskStreamClose(int sessionId) {
        return "{\"ok\":true}";
    }

    @Override public String deskStreamCursor(int sessionId, long timeoutMs) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public void pushDeskFrame(byte[] bytes, String meta) {
        // Throws like installDeskCapturer; a frame cannot be hosted here.
        throw new UnsupportedOperationException(
            "Android screen hosting requires the real tsbridge native library"
        );
    }

    @Override public String deskStreamClipboardPoll(int sessionId) {
        // Empty text rather than an error, so clipboard polling just sees no change.
        return "{\"text\":\"\"}";
    }

    @Override public String deskFileTransfersPoll(int sessionId) {
        // An empty rows list for any session.
        return "{\"rows\":[]}";
    }

    @Override public String deskFileSend(int sessionId, String absolutePath) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskFileCancel(int sessionId, String transferID) {
        // Cancel fails for every transfer ID.
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskDragStage(int sessionId, String absolutePath) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override public String deskDragOut(int sessionId) {
        // Fails for every session ID.
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    // ─────────── Taildrop ──────────────────────────────────────────────────

    @Override public String taildropTargets() { return "[]"; }

    @Override
    public String taildropSend(String target, String absolutePath, String name) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    /**
     * An empty array: no incoming files exist.
     */
    @Override public String taildropIncoming() { return "[]"; }

    @Override
    public String taildropAccept(String fileID, String outputDir) {
        // Fails for any file ID and output directory.
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    @Override
    public String taildropDelete(String fileID) {
        return "{\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown as-is;
        // the RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

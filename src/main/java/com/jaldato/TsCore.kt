package com.jaldato

import app.functional.UnaryFn
import java.lang.reflect.InvocationTargetException

/**
 * TsCore — the seam in Kotlin between the app’s Mesh logic and the
 * embedded tsnet node. The methods return JSON strings that the caller
 * decodes.
 */
interface TsCore {
    /** Bring the userspace tsnet node up. */ fun up(
        controlURL: String,
        authKey: String,
        hostname: String,
        tunFd: Int,
        mtu: Int,
    ): String?

    /** Stop the node. */ fun down(): String?

    /** Log out of the tailnet. */ fun logout(): String

    /** Status snapshot as JSON. */ fun status(): String

    /**
     * Per the interface contract, this returns a string that the caller decodes as JSON.
     */
    fun version(): String

    /** Log entries since the given sequence number. */ fun logs(since: Long): String

    /** Peers seen by the userspace tsnet session. */ fun peers(): String

    /** Cached IPs for a host. */ fun cachedIPs(host: String): Pair<String, String>

    /** Cached IP state as JSON. */ fun cachedIPsJSON(): String

    /** Ping a target through the node; returns a ping JSON. */ fun ping(
        target: String,
        timeoutMs: Int,
    ): String

    /** Select the exit node. */ fun setExitNode(node: String): String

    /** Advertise/stop advertising as an exit node. */ fun setAdvertiseExitNode(enabled: Boolean): String

    fun persistedExitNodeID(key: String): String

    /** Subnet routes to advertise. */ fun setAdvertiseRoutes(routes: String): String

    /** Accept routes from other nodes. */ fun setAcceptRoutes(enabled: Boolean): String

    /** Clear persisted route preferences. */ fun clearRoutePrefs(): String

    /** Rebind magicsock after a network change. */ fun rebindMagicsock(): String

    /** Enable/disable mesh messaging. */ fun enableMeshMsg(enabled: Boolean): String

    /** Drain pending text messages. */ fun meshMsgDrain(): String

    /** Send one text message to a peer. */ fun meshMsgSend(
        peer: String,
        body: String,
        timeoutMs: Int,
    ): String

    /** Enable/disable MeshFS. */ fun enableMeshFS(
        enabled: Boolean,
        writable: Boolean,
        root: String,
    ): String

    /** Runtime flip of MeshFS write access. */ fun setMeshFSWritable(writable: Boolean): String

    /** MeshFS status. */ fun meshFSStatus(): String

    /** Enable/disable remote exec. */ fun enableMeshExec(enabled: Boolean): String

    /** Open a remote exec session on a peer. */ fun meshExecOpen(
        peer: String,
        cols: Int,
        rows: Int,
        timeoutMs: Int,
        command: String,
    ): String

    /** Open a remote exec session from a JSON request. */ fun meshExecOpenV2(requestJSON: String): String

    /** Read pending output of an exec session. */ fun meshExecRead(sessionId: Int): String

    /** Write input to an exec session. */ fun meshExecWrite(
        sessionId: Int,
        data: String,
    ): String

    /** Resize an exec session's terminal. */ fun meshExecResize(
        sessionId: Int,
        cols: Int,
        rows: Int,
    ): String

    /** Close an exec session. */ fun meshExecClose(sessionId: Int): String

    /** Terminate exec sessions by id. */ fun meshExecTerminate(id: String): String

    /** Remote exec status. */ fun meshExecStatus(): String

    /** Enable/disable the DeskStream host. */ fun enableDeskStream(enabled: Boolean): String

    /** Open an outbound DeskStream session. */ fun deskStreamConnect(
        peer: String,
        extra: String = "",
        viewOnly: Boolean = false,
    ): String

    /** Open an outbound DeskStream session with explicit options. */ fun deskStreamConnectOpts(
        peer: String,
        token: String,
        timeout: Long,
        muted: Boolean,
        viewOnly: Boolean,
        enableClipboard: Boolean,
    ): String

    /** DeskStream status. */ fun deskStreamStatus(): String

    /** Send one input batch to a stream. */ fun deskStreamSendInput(
        streamId: Int,
        json: String,
    ): String

    /** Viewers of the DeskStream host. */ fun deskStreamViewers(): String

    /** Push one encoded frame into the host stream. */ fun pushDeskFrame(
        frame: ByteArray,
        meta: String,
    )

    /** Stream statistics. */ fun deskStreamStats(streamId: Int): String

    /** Poll the stream clipboard. */ fun deskStreamClipboardPoll(streamId: Int): String

    /** Set the stream clipboard. */ fun deskStreamClipboard(
        streamId: Int,
        text: String,
    ): String

    /** Stage files for a drag. */ fun deskDragStage(
        streamId: Int,
        files: String,
    ): String

    /** Drag the staged files out. */ fun deskDragOut(streamId: Int): String

    /** Toggle view-only without closing the live stream. */ fun deskStreamSetViewOnly(
        streamId: Int,
        viewOnly: Boolean,
    ): String

    /** Close a stream. */ fun deskStreamClose(streamId: Int): String

    /** Poll cursor updates since the given sequence. */ fun deskStreamCursor(
        streamId: Int,
        since: Long,
    ): String

    /** Kick the viewer of a stream. */ fun deskStreamKick(streamId: Int): String

    /** Send a file over a stream. */ fun deskFileSend(
        streamId: Int,
        path: String,
    ): String

    /** Poll file-transfer progress. */ fun deskFileTransfersPoll(streamId: Int): String

    /** Cancel a file transfer. */ fun deskFileCancel(
        streamId: Int,
        transferId: String,
    ): String

    /** Listener for core notifications. */ fun setListener(listener: UnaryFn?)

    /** Listener for cursor updates. */ fun setCursorListener(listener: UnaryFn?)

    /** Listener for host-side viewer changes. */ fun setDeskViewersListener(listener: UnaryFn?)

    /** Listener for host-side attention events. */ fun setDeskHostAttentionListener(listener: UnaryFn?)

    /** Status of this node. */ fun selfStatus(): String

    /** DNS seam. */ fun setDNSOverride(
        host: String,
        addr: String,
    )

    /**
     * Counterpart of setDNSOverride. Like the other DNS members it returns nothing, so a failure
     * cannot be reported through a JSON result.
     */
    fun clearDNSOverride()

    /**
     * Returns Unit, so a rejected server gives no result string to inspect.
     */
    fun setSystemDNS(server: String)

    /** Proxy seam. */ fun startProxy(
        mode: String,
        listenAddr: String,
    ): String

    /**
     * Counterpart of startProxy. Like it, returns a JSON string rather than throwing.
     */
    fun stopProxy(): String

    /**
     * Status of the proxy seam begun by startProxy.
     */
    fun proxyStatus(): String

    /** Install the native network interface lister. */ fun installInterfaceLister(lister: (() -> String)?)

    /** Install the socket protector. */ fun installProtector(protector: UnaryFn?)

    /** Install the native DeskStream frame capturer. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun installDeskCapturer(backend: DeskCapturerBackend?)

    /** Remove the native DeskStream frame capturer. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun uninstallDeskCapturer(backend: DeskCapturerBackend?)

    /** Install the native input injector. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun installDeskHIDInjector(backend: DeskHIDBackend?)

    /** Remove the native input injector. */
    @Throws(IllegalAccessException::class, InvocationTargetException::class)
    fun uninstallDeskHIDInjector(backend: DeskHIDBackend?)

    /**
     * Install the native DeskStream video decoder sink, which decodes received
     * frames into a Flutter SurfaceTexture via MediaCodec.
     */ fun installDeskStreamSink(sink: DeskStreamSink?)

    /** Enable/disable the system proxy. */ fun setSystemProxy(
        enabled: Boolean,
        httpProxy: String,
    ): String

    /** SFTP seam. */ fun sftpList(
        peer: String,
        path: String,
        port: Int,
        timeoutMs: Int,
    ): String

    /**
     * Every SFTP call takes its own port and timeoutMs.
     */
    fun sftpStat(
        peer: String,
        path: String,
        port: Int,
        timeoutMs: Int,
    ): String

    fun sftpMkdir(
        peer: String,
        path: String,
        port: Int,
        timeoutMs: Int,
    ): String

    /**
     * Both paths refer to the peer.
     */
    fun sftpRename(
        peer: String,
        from: String,
        to: String,
        port: Int,
        timeoutMs: Int,
    ): String

    fun sftpDelete(
        peer: String,
        path: String,
        recursive: Boolean,
        port: Int,
        timeoutMs: Int,
    ): String

    /**
     * The caller supplies the id.
     */
    fun sftpDownload(
        peer: String,
        remotePath: String,
        localPath: String,
        id: String,
        port: Int,
        timeoutMs: Int,
    ): String

    /**
     * Takes the same kind of caller-chosen id as sftpDownload.
     */
    fun sftpUpload(
        peer: String,
        localPath: String,
        remotePath: String,
        id: String,
        port: Int,
        timeoutMs: Int,
    ): String

    /**
     * Takes a String id of the same type the caller passes to sftpDownload and sftpUpload.
     */
    fun sftpCancel(id: String): String

    /** Dial host:port through the tunnel; returns the forward slot. */ fun openPortForward(
        host: String,
        port: Int,
        localPort: Int,
    ): String

    /** Tear the slot down. */ fun closePortForward(id: String): String

    /** Open an ingress listener that relays to a local port. */ fun openIngressForward(
        port: Int,
        localPort: Int,
    ): String

    /**
     * Counterpart of openIngressForward. It takes a String id rather than the Int port used to
     * open.
     */
    fun closeIngressForward(id: String): String

    /** Active forward slots. */ fun activeForwards(): String

    /** Wake a peer. */ fun wakePeer(peer: String): String

    /** Send one file to a peer. */ fun taildropSend(
        peer: String,
        path: String,
        name: String,
    ): String

    /** Peers that can receive files. */ fun taildropTargets(): String

    /** Staged incoming files. */ fun taildropIncoming(): String

    /** Accept one staged incoming file. */ fun taildropAccept(
        id: String,
        destination: String,
    ): String

    /** Discard one staged incoming file. */ fun taildropDelete(id: String): String

    /**
     * Headers travel as one JSON string and the body as a String, so request bytes cross this seam
     * as text. The result is a string like every other member.
     */
    fun nativeHTTP(
        method: String,
        url: String,
        headersJSON: String,
        body: String,
    ): String

    /** Loads the Go core, or the mock core when it is unavailable. */
    object Loader {
        /**
         * tryLoad signals an unavailable Go core with null. The fallback means load never returns
         * null, so callers never need to check for a missing core. The state dir is passed only to
         * tryLoad.
         */
        fun load(stateDir: String): TsCore = GoTsCore.tryLoad(stateDir) ?: MockTsCore()
    }
}

package com.jaldato

import android.util.Base64
import android.util.Log
import app.functional.UnaryFn
import com.jaldato.tsbridge.Bridge
import com.jaldato.tsbridge.CursorListener
import com.jaldato.tsbridge.DeskCapturer
import com.jaldato.tsbridge.DeskHIDInjector
import com.jaldato.tsbridge.DeskHostAttentionListener
import com.jaldato.tsbridge.DeskViewersListener
import com.jaldato.tsbridge.SocketProtector
import com.jaldato.tsbridge.StatusListener
import com.jaldato.tsbridge.Tsbridge
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.json.JSONObject

/**
 * TsCore over the native Go core, the gomobile binding in com.jaldato.tsbridge. Callbacks cross to
 * the core as Proxy objects that GoTsCoreDispatcher hands to the invoke*Proxy members below. The
 * last addresses and exit node that statuses report are kept in the state dir, so that a later
 * session starts from them.
 */
class GoTsCore private constructor(private val bridge: Bridge, stateDir: String) : TsCore {
    private val sessionFile = File(stateDir, "session.json")

    override fun up(controlURL: String, authKey: String, hostname: String, tunFd: Int, mtu: Int): String? =
        failureText {
            // Without a TUN the core runs in userspace.
            if (tunFd < 0) {
                bridge.up(authKey, hostname, controlURL)
            } else {
                bridge.upWithTUN(authKey, hostname, controlURL, tunFd, mtu)
            }
        }

    override fun down(): String? = failureText { bridge.down() }

    override fun logout(): String = bridge.logout()

    override fun status(): String = bridge.status()

    override fun version(): String = bridge.version()

    override fun logs(since: Long): String = bridge.logs(since)

    override fun peers(): String = bridge.peers()

    // The state dir holds a single node, so the key selects nothing more.
    override fun cachedIPs(host: String): Pair<String, String> =
        session().let { Pair(it.optString("ipv4"), it.optString("ipv6")) }

    override fun cachedIPsJSON(): String = session().let {
        JSONObject().put("ipv4", it.optString("ipv4")).put("ipv6", it.optString("ipv6")).toString()
    }

    override fun ping(target: String, timeoutMs: Int): String = bridge.ping(target, timeoutMs)

    override fun setExitNode(node: String): String = bridge.setExitNode(node)

    override fun setAdvertiseExitNode(enabled: Boolean): String = bridge.setAdvertiseExitNode(enabled)

    override fun persistedExitNodeID(key: String): String = session().optString("exitNodeID")

    override fun setAdvertiseRoutes(routes: String): String = bridge.setAdvertiseRoutes(routes)

    override fun setAcceptRoutes(enabled: Boolean): String = bridge.setAcceptRoutes(enabled)

    override fun clearRoutePrefs(): String = bridge.clearRoutePrefs()

    override fun rebindMagicsock(): String = bridge.rebindMagicsock()

    override fun enableMeshMsg(enabled: Boolean): String = bridge.enableMeshMsg(enabled)

    override fun meshMsgDrain(): String = bridge.meshMsgDrain()

    // The plugin passes the JSON payload and the timeout; the core takes the payload in base64.
    override fun meshMsgSend(peer: String, body: String, timeoutMs: Int): String =
        bridge.meshMsgSend(peer, base64(body.toByteArray()), timeoutMs)

    override fun enableMeshFS(enabled: Boolean, writable: Boolean, root: String): String =
        bridge.enableMeshFS(enabled, writable, root)

    override fun setMeshFSWritable(writable: Boolean): String = bridge.setMeshFSWritable(writable)

    override fun meshFSStatus(): String = bridge.meshFSStatus()

    override fun enableMeshExec(enabled: Boolean): String = bridge.enableMeshExec(enabled)

    override fun meshExecOpen(peer: String, cols: Int, rows: Int, timeoutMs: Int, command: String): String =
        bridge.meshExecOpen(peer, rows, cols, timeoutMs, command)

    override fun meshExecOpenV2(requestJSON: String): String = bridge.meshExecOpenV2(requestJSON)

    override fun meshExecRead(sessionId: Int): String = bridge.meshExecRead(sessionId)

    override fun meshExecWrite(sessionId: Int, data: String): String = bridge.meshExecWrite(sessionId, data)

    override fun meshExecResize(sessionId: Int, cols: Int, rows: Int): String =
        bridge.meshExecResize(sessionId, rows, cols)

    override fun meshExecClose(sessionId: Int): String = bridge.meshExecClose(sessionId)

    override fun meshExecTerminate(id: String): String = bridge.meshExecTerminate(id)

    override fun meshExecStatus(): String = bridge.meshExecStatus()

    // Hosting is offered with input allowed; switching it off revokes the host lease.
    override fun enableDeskStream(enabled: Boolean): String =
        if (enabled) bridge.enableDeskStream(false) else bridge.deskHostLease(false, 0)

    override fun deskStreamConnect(peer: String, extra: String, viewOnly: Boolean): String =
        bridge.deskStreamConnectOpts(peer, extra, 0, false, true, viewOnly)

    // The plugin passes (peer, relay token, grace, muted, viewOnly, clipboard).
    override fun deskStreamConnectOpts(
        peer: String,
        token: String,
        timeout: Long,
        muted: Boolean,
        viewOnly: Boolean,
        enableClipboard: Boolean,
    ): String = bridge.deskStreamConnectOpts(peer, token, timeout, !muted, enableClipboard, viewOnly)

    override fun deskStreamStatus(): String = bridge.deskStreamStatus()

    override fun deskStreamSendInput(streamId: Int, json: String): String = bridge.deskStreamSendInput(streamId, json)

    override fun deskStreamViewers(): String = bridge.deskStreamViewers()

    override fun pushDeskFrame(frame: ByteArray, meta: String) = bridge.onDeskFrame(frame, meta)

    override fun deskStreamStats(streamId: Int): String = bridge.deskStreamStats(streamId)

    override fun deskStreamClipboardPoll(streamId: Int): String = bridge.deskStreamClipboardPoll(streamId)

    override fun deskStreamClipboard(streamId: Int, text: String): String = bridge.deskStreamClipboard(streamId, text)

    override fun deskDragStage(streamId: Int, files: String): String = bridge.deskDragStage(streamId, files)

    override fun deskDragOut(streamId: Int): String = bridge.deskDragOut(streamId)

    override fun deskStreamSetViewOnly(streamId: Int, viewOnly: Boolean): String =
        bridge.deskStreamSetViewOnly(streamId, viewOnly)

    override fun deskStreamClose(streamId: Int): String = bridge.deskStreamClose(streamId)

    override fun deskStreamCursor(streamId: Int, since: Long): String = bridge.deskStreamCursor(streamId, since)

    override fun deskStreamKick(streamId: Int): String = bridge.deskStreamKick(streamId)

    override fun deskFileSend(streamId: Int, path: String): String = bridge.deskFileSend(streamId, path)

    override fun deskFileTransfersPoll(streamId: Int): String = bridge.deskFileTransfersPoll(streamId)

    override fun deskFileCancel(streamId: Int, transferId: String): String = bridge.deskFileCancel(streamId, transferId)

    override fun setListener(listener: UnaryFn?) = bridge.setListener(
        listener?.let { l ->
            proxy(StatusListener::class.java, KIND_CALLBACK, UnaryFn { status ->
                remember(status as String)
                l.invoke(status)
            })
        },
    )

    override fun setCursorListener(listener: UnaryFn?) =
        bridge.setCursorListener(listener?.let { proxy(CursorListener::class.java, KIND_NOTIFIER, it) })

    override fun setDeskViewersListener(listener: UnaryFn?) =
        bridge.setDeskViewersListener(listener?.let { proxy(DeskViewersListener::class.java, KIND_NOTIFIER, it) })

    override fun setDeskHostAttentionListener(listener: UnaryFn?) = bridge.setDeskHostAttentionListener(
        listener?.let { proxy(DeskHostAttentionListener::class.java, KIND_NOTIFIER, it) },
    )

    override fun selfStatus(): String = bridge.selfStatus()

    override fun setDNSOverride(host: String, addr: String) = bridge.setDNSOverride(host, addr)

    override fun clearDNSOverride() = bridge.clearDNSOverride()

    override fun setSystemDNS(server: String) = bridge.setSystemDNS(server)

    // The plugin passes (mode, listenAddr); the mode names the upstream.
    override fun startProxy(mode: String, listenAddr: String): String = bridge.startProxy(listenAddr, mode)

    override fun stopProxy(): String = bridge.stopProxy()

    override fun proxyStatus(): String = bridge.proxyStatus()

    override fun installInterfaceLister(lister: (() -> String)?) = Tsbridge.setInterfaceLister(
        lister?.let { l -> proxy(com.jaldato.tsbridge.InterfaceLister::class.java, KIND_HOOK, UnaryFn { l() }) },
    )

    override fun installProtector(protector: UnaryFn?) =
        Tsbridge.setSocketProtector(protector?.let { proxy(SocketProtector::class.java, KIND_HOOK, it) })

    override fun installDeskCapturer(backend: DeskCapturerBackend?) =
        bridge.setDeskCapturer(backend?.let { b -> proxy(DeskCapturer::class.java, KIND_HANDLER, UnaryFn { b }) })

    override fun uninstallDeskCapturer(backend: DeskCapturerBackend?) = bridge.setDeskCapturer(null)

    override fun installDeskHIDInjector(backend: DeskHIDBackend?) =
        bridge.setDeskHIDInjector(backend?.let { b -> proxy(DeskHIDInjector::class.java, KIND_HANDLER, UnaryFn { b }) })

    override fun uninstallDeskHIDInjector(backend: DeskHIDBackend?) = bridge.setDeskHIDInjector(null)

    override fun installDeskStreamSink(sink: DeskStreamSink?) = bridge.setDeskStreamSink(
        sink?.let { s -> proxy(com.jaldato.tsbridge.DeskStreamSink::class.java, KIND_SINK, UnaryFn { s }) },
    )

    override fun setSystemProxy(enabled: Boolean, httpProxy: String): String = bridge.setSystemProxy(enabled, httpProxy)

    // The plugin passes the port before the timeout; the core takes them the other way round.
    override fun sftpList(peer: String, path: String, port: Int, timeoutMs: Int): String =
        bridge.sftpList(peer, path, timeoutMs, port)

    override fun sftpStat(peer: String, path: String, port: Int, timeoutMs: Int): String =
        bridge.sftpStat(peer, path, timeoutMs, port)

    override fun sftpMkdir(peer: String, path: String, port: Int, timeoutMs: Int): String =
        bridge.sftpMkdir(peer, path, timeoutMs, port)

    override fun sftpRename(peer: String, from: String, to: String, port: Int, timeoutMs: Int): String =
        bridge.sftpRename(peer, from, to, timeoutMs, port)

    override fun sftpDelete(peer: String, path: String, recursive: Boolean, port: Int, timeoutMs: Int): String =
        bridge.sftpDelete(peer, path, recursive, timeoutMs, port)

    override fun sftpDownload(
        peer: String,
        remotePath: String,
        localPath: String,
        id: String,
        port: Int,
        timeoutMs: Int,
    ): String = bridge.sftpDownload(peer, remotePath, localPath, id, timeoutMs, port)

    override fun sftpUpload(
        peer: String,
        localPath: String,
        remotePath: String,
        id: String,
        port: Int,
        timeoutMs: Int,
    ): String = bridge.sftpUpload(peer, remotePath, localPath, id, timeoutMs, port)

    override fun sftpCancel(id: String): String = bridge.sftpCancel(id)

    // The plugin passes (host, remote port, local port); the core dials "host:port".
    override fun openPortForward(host: String, port: Int, localPort: Int): String =
        bridge.openPortForward("$host:$port", localPort, FORWARD_TIMEOUT_MS)

    override fun closePortForward(id: String): String = bridge.closePortForward(id)

    override fun openIngressForward(port: Int, localPort: Int): String = bridge.openIngressForward(port, localPort)

    override fun closeIngressForward(id: String): String = bridge.closeIngressForward(id)

    override fun activeForwards(): String = bridge.activeForwardsJSON()

    override fun wakePeer(peer: String): String = bridge.wakePeer(peer)

    // The plugin passes a file path; the core takes the file's content in base64.
    override fun taildropSend(peer: String, path: String, name: String): String =
        bridge.taildropSend(peer, name, base64(File(path).readBytes()))

    override fun taildropTargets(): String = bridge.taildropTargets()

    override fun taildropIncoming(): String = bridge.taildropIncoming()

    override fun taildropAccept(id: String, destination: String): String = bridge.taildropAccept(id, destination)

    override fun taildropDelete(id: String): String = bridge.taildropDelete(id)

    override fun nativeHTTP(method: String, url: String, headersJSON: String, body: String): String =
        bridge.nativeHTTP(method, url, headersJSON, body)

    /** Keeps the non-blank addresses a status reports, and its exit node even when cleared. */
    private fun remember(status: String) {
        val reported = runCatching { JSONObject(status) }.getOrNull() ?: return
        val saved = session()
        var changed = false
        for (key in SESSION_KEYS) {
            val value = reported.optString(key)
            if (reported.has(key) && (key == "exitNodeID" || value.isNotBlank()) && value != saved.optString(key)) {
                saved.put(key, value)
                changed = true
            }
        }
        if (changed) {
            runCatching { sessionFile.writeText(saved.toString()) }
                .onFailure { Log.w(TAG, "session state not saved", it) }
        }
    }

    private fun session(): JSONObject =
        runCatching { JSONObject(sessionFile.readText()) }.getOrElse { JSONObject() }

    companion object {
        private const val TAG = "jaldato.gocore"
        private const val KIND_CALLBACK = 0
        private const val KIND_HOOK = 1
        private const val KIND_NOTIFIER = 2
        private const val KIND_SINK = 3
        private const val KIND_HANDLER = 4
        private const val FORWARD_TIMEOUT_MS = 15_000
        private val SESSION_KEYS = listOf("ipv4", "ipv6", "exitNodeID")

        /** The Go core, or null, after logging why, when its native library cannot be loaded. */
        fun tryLoad(stateDir: String): GoTsCore? = try {
            GoTsCore(Bridge(JSONObject().put("stateDir", stateDir).toString()), stateDir)
        } catch (t: Throwable) {
            Log.w(TAG, "Go core not loaded, using the mock core: $t")
            null
        }

        @JvmStatic
        fun invokeCallbackProxy(callback: UnaryFn, proxy: Any, method: Method, args: Array<Any?>?): Any? =
            relay(callback, proxy, method, args)

        @JvmStatic
        fun invokeHookProxy(callback: UnaryFn, proxy: Any, method: Method, args: Array<Any?>?): Any? =
            relay(callback, proxy, method, args)

        @JvmStatic
        fun invokeNotifierProxy(callback: UnaryFn, proxy: Any, method: Method, args: Array<Any?>?): Any? =
            relay(callback, proxy, method, args)

        @JvmStatic
        fun invokeSinkProxy(callback: UnaryFn, proxy: Any, method: Method, args: Array<Any?>?): Any? =
            forward(callback, proxy, method, args)

        @JvmStatic
        fun invokeHandlerProxy(callback: UnaryFn, proxy: Any, method: Method, args: Array<Any?>?): Any? =
            forward(callback, proxy, method, args)

        private fun <T> proxy(type: Class<T>, kind: Int, callback: UnaryFn): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), GoTsCoreDispatcher(callback, kind)))

        /** A listener or hook call: its one argument, if it has one, goes to the callback. */
        private fun relay(callback: UnaryFn, proxy: Any, method: Method, args: Array<Any?>?): Any? =
            if (method.declaringClass == Any::class.java) {
                objectMethod(proxy, method, args)
            } else {
                callback.invoke(args?.firstOrNull())
            }

        /** A sink or handler call: the same method of the backend that the callback gives. */
        private fun forward(callback: UnaryFn, proxy: Any, method: Method, args: Array<Any?>?): Any? {
            if (method.declaringClass == Any::class.java) return objectMethod(proxy, method, args)
            val backend = callback.invoke(null)
            return try {
                backend.javaClass.getMethod(method.name, *method.parameterTypes).invoke(backend, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }

        private fun objectMethod(proxy: Any, method: Method, args: Array<Any?>?): Any = when (method.name) {
            "equals" -> proxy === args?.get(0)
            "hashCode" -> System.identityHashCode(proxy)
            else -> "GoTsCore proxy of " + proxy.javaClass.interfaces.joinToString { it.simpleName }
        }

        private fun base64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

        /** Runs a core call that fails by throwing: null on success, else the error text. */
        private inline fun failureText(call: () -> Unit): String? = try {
            call()
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }
}

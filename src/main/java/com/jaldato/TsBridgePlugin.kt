/*
 * Connects a Flutter engine to the tsbridge core held in TsBridgeHolder.INSTANCE. Dart calls
 * arrive on one MethodChannel and are dispatched by name in onMethodCall; each is either answered
 * at once on the platform thread or run on a daemon worker pool, with the result posted back to
 * the main looper. Bringing the network up may go through JaldatoVpnService and the Android VPN
 * consent screen, whose answer comes back through onActivityResult and the saved PendingStart.
 * Core events reach Dart through the EventChannel via four sinks installed in onListen. The
 * disposed flag, set once by dispose, gates replies and events so nothing reaches Flutter after
 * engine teardown.
 */
package com.jaldato

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

// TsBridgePlugin bridges the tsbridge core (through TsBridgeHolder) to Dart
// over two channels: a MethodChannel for request/response calls (up, down,
// status, logs, ...) and an EventChannel that forwards core events.
class TsBridgePlugin private constructor(
    private val activity: Activity
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    init {
        // Kotlin runs init blocks and property initializers in declaration order, so this runs
        // first: the core gets the activity context before the handler, desk sink and worker pool
        // below exist.
        TsBridgeHolder.INSTANCE.attachContext(activity)
    }

    /**
     * This is the sink Dart is currently listening on. Posted event lambdas compare against it by
     * identity, so events captured for an older listener are dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Holds the single up request that is waiting on the VPN consent screen. handleUp sets it, and
     * onActivityResult consumes it; dispose answers it with an error instead.
     */
    private var pending: PendingStart? = null
    /**
     * Method-channel results and event sinks are answered through this main-looper handler,
     * because the values are produced on worker threads.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * This sink is handed to the core in registerAndReturn, and its texture registry comes from
     * the engine renderer. dispose clears the registry and stops the sink.
     */
    private val deskSink = DeskStreamSink()
    /**
     * A cached pool creates threads as offloaded calls need them and reuses idle ones. Daemon
     * threads do not hold the process open, and the name marks them in thread dumps; shutdown in
     * dispose stops new work from being accepted.
     */
    private val worker: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "jaldato-tsbridge-worker").apply { isDaemon = true }
    }

    /**
     * Marked volatile so that the write in dispose is seen by any thread that reads the flag. Once
     * it is true, it never goes back to false.
     */
    @Volatile private var disposed = false
    /**
     * This is true only after an up that chose the system tun path, including while consent is
     * still pending. stopVpnService sends ACTION_STOP to JaldatoVpnService only when it is set.
     */
    private var vpnServiceActive = false

    companion object {
        private const val METHOD_CHANNEL = "jaldato/tsbridge"
        private const val EVENT_CHANNEL = "jaldato/tsbridge/events"
        /**
         * This request code ties the consent activity result back to this plugin; onActivityResult
         * ignores any other code.
         */
        private const val VPN_PERMISSION_REQUEST = 29953

        /**
         * The plugin instance is discarded here. Use registerAndReturn when the caller needs to
         * reach onActivityResult or dispose later.
         */
        fun register(activity: Activity, engine: FlutterEngine) {
            registerAndReturn(activity, engine)
        }

        fun registerAndReturn(
            activity: Activity,
            engine: FlutterEngine
        ): TsBridgePlugin {
            // Constructing the plugin runs init, so attachContext happens before either channel is
            // bound.
            val plugin = TsBridgePlugin(activity)
            val messenger = engine.dartExecutor.binaryMessenger
            MethodChannel(messenger, METHOD_CHANNEL)
                .setMethodCallHandler(plugin)
            EventChannel(messenger, EVENT_CHANNEL)
                .setStreamHandler(plugin)
            // The sink receives the engine's texture registry before the core receives the sink,
            // so it already holds a registry when the core first has it.
            plugin.deskSink.textureRegistry = engine.renderer
            TsBridgeHolder.INSTANCE.core.installDeskStreamSink(plugin.deskSink)
            // onActivityResult and dispose are public and bound to no channel, so the caller
            // holding this instance is how they get invoked.
            return plugin
        }
    }

    /**
     * Captures the up arguments together with the unanswered Result, so the start can resume after
     * the consent activity returns.
     */
    data class PendingStart(
        val controlURL: String,
        val authKey: String,
        val hostname: String,
        val result: MethodChannel.Result
    )

    /**
     * Calls arriving after dispose are refused with plugin_disposed. Any argument missing from the
     * call falls back to a default: "" for strings, 0 or false, or a per-call value such as 5000
     * ms for ping. The core therefore never receives null. A few calls reply directly on the
     * platform thread: version, status, activeForwards, meshExecRead, meshExecClose and the device
     * queries. The rest go through offload so the core work runs off that thread, and unknown
     * method names reply notImplemented.
     */
    override fun onMethodCall(call: MethodCall, p: MethodChannel.Result) {
        if (disposed) {
            p.error("plugin_disposed", "Flutter bridge is no longer active", null)
            return
        }
        when (call.method) {
            "version" -> p.success(TsBridgeHolder.INSTANCE.core.version())
            "status" -> p.success(TsBridgeHolder.INSTANCE.core.status())
            "peers" -> offload(p) { TsBridgeHolder.INSTANCE.core.peers() }
            "logs" -> {
                // Flutter's standard codec decodes a Dart int as Int when it fits in 32 bits and
                // as Long otherwise, so any Number is accepted and widened. For example, 42
                // arrives as Int and becomes 42L, while a missing or non-numeric value gives 0L.
                val afterSeq = (call.argument<Any>("afterSeq") as? Number)?.toLong() ?: 0L
                offload(p) { TsBridgeHolder.INSTANCE.core.logs(afterSeq) }
            }
            "up" -> handleUp(call, p)
            "down" -> {
                // stopVpnService only queues core.down on the worker, so success goes back to Dart
                // before the core has finished going down.
                stopVpnService()
                p.success(null)
            }
            "ping" -> {
                val target = call.argument<String>("target") ?: ""
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 5000
                offload(p) { TsBridgeHolder.INSTANCE.core.ping(target, timeoutMs) }
            }
            "openPortForward" -> {
                val host = call.argument<String>("host") ?: ""
                val remotePort = call.argument<Int>("port") ?: 0
                val localPort = call.argument<Int>("localPort") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.openPortForward(host, remotePort, localPort) }
            }
            "closePortForward" -> {
                val token = call.argument<String>("token") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.closePortForward(token) }
            }
            "setAcceptRoutes" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                offload(p) { TsBridgeHolder.INSTANCE.core.setAcceptRoutes(enable) }
            }
            "setExitNode" -> {
                val nodeId = call.argument<String>("nodeID") ?: ""
                // The core's reply string is returned to Dart unchanged. The service is notified
                // only when that reply parses as JSON with "ok" true. For example, {"ok":true}
                // sends ACTION_SET_EXIT_NODE with nodeId, while {"ok":false} or non-JSON text
                // sends nothing. A parse error or a failing startService is swallowed, so the
                // result still reaches Dart.
                offload(p) {
                    val result = TsBridgeHolder.INSTANCE.core.setExitNode(nodeId)
                    // Tell the running VpnService about the new exit node once the core accepted it.
                    try {
                        if (JSONObject(result).optBoolean("ok", false)) {
                            activity.startService(
                                Intent(activity, JaldatoVpnService::class.java)
                                    .setAction(JaldatoVpnService.ACTION_SET_EXIT_NODE)
                                    .putExtra(JaldatoVpnService.EXTRA_EXIT_NODE_ID, nodeId)
                            )
                        }
                    } catch (_: Throwable) {
                    }
                    result
                }
            }
            "setAdvertiseExitNode" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                offload(p) { TsBridgeHolder.INSTANCE.core.setAdvertiseExitNode(enable) }
            }
            "setAdvertiseRoutes" -> {
                val routes = call.argument<String>("routes") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.setAdvertiseRoutes(routes) }
            }
            "enableMeshFS" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                val writable = call.argument<Boolean>("writable") ?: false
                val rootDir = call.argument<String>("rootDir") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.enableMeshFS(enable, writable, rootDir) }
            }
            "setMeshFSWritable" -> {
                val writable = call.argument<Boolean>("writable") ?: false
                offload(p) { TsBridgeHolder.INSTANCE.core.setMeshFSWritable(writable) }
            }
            "meshFSStatus" -> offload(p) { TsBridgeHolder.INSTANCE.core.meshFSStatus() }
            "setSystemProxy" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                val proxyUrl = call.argument<String>("proxyUrl") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.setSystemProxy(enable, proxyUrl) }
            }
            "activeForwards" -> p.success(TsBridgeHolder.INSTANCE.core.activeForwards())
            "nativeHTTP" -> {
                val method = call.argument<String>("method") ?: ""
                val url = call.argument<String>("url") ?: ""
                val headersJSON = call.argument<String>("headersJSON") ?: ""
                val body = call.argument<String>("body") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.nativeHTTP(method, url, headersJSON, body) }
            }
            "taildropTargets" -> offload(p) { TsBridgeHolder.INSTANCE.core.taildropTargets() }
            "taildropIncoming" -> offload(p) { TsBridgeHolder.INSTANCE.core.taildropIncoming() }
            "taildropSend" -> {
                val peerId = call.argument<String>("peerID") ?: ""
                val filePath = call.argument<String>("filePath") ?: ""
                val fileName = call.argument<String>("fileName") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.taildropSend(peerId, filePath, fileName) }
            }
            "taildropAccept" -> {
                val name = call.argument<String>("name") ?: ""
                val savePath = call.argument<String>("savePath") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.taildropAccept(name, savePath) }
            }
            "taildropDelete" -> {
                val name = call.argument<String>("name") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.taildropDelete(name) }
            }
            "wakePeer" -> {
                val mac = call.argument<String>("mac") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.wakePeer(mac) }
            }
            "enableMeshExec" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                offload(p) { TsBridgeHolder.INSTANCE.core.enableMeshExec(enable) }
            }
            "meshExecStatus" -> offload(p) { TsBridgeHolder.INSTANCE.core.meshExecStatus() }
            "meshExecOpen" -> {
                val host = call.argument<String>("host") ?: ""
                val cols = call.argument<Int>("cols") ?: 80
                val rows = call.argument<Int>("rows") ?: 24
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 15000
                val displayName = call.argument<String>("displayName") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.meshExecOpen(host, cols, rows, timeoutMs, displayName) }
            }
            "meshExecOpenV2" -> {
                val options = call.argument<String>("options") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.meshExecOpenV2(options) }
            }
            "meshExecRead" -> {
                val sessionId = call.argument<Int>("sessionID") ?: 0
                // meshExecRead, like meshExecClose below, calls the core on the platform thread,
                // so whatever time the core takes is spent there.
                p.success(TsBridgeHolder.INSTANCE.core.meshExecRead(sessionId))
            }
            "meshExecWrite" -> {
                val sessionId = call.argument<Int>("sessionID") ?: 0
                val data = call.argument<String>("data") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.meshExecWrite(sessionId, data) }
            }
            "meshExecResize" -> {
                val sessionId = call.argument<Int>("sessionID") ?: 0
                val cols = call.argument<Int>("cols") ?: 80
                val rows = call.argument<Int>("rows") ?: 24
                offload(p) { TsBridgeHolder.INSTANCE.core.meshExecResize(sessionId, cols, rows) }
            }
            "meshExecClose" -> {
                val sessionId = call.argument<Int>("sessionID") ?: 0
                p.success(TsBridgeHolder.INSTANCE.core.meshExecClose(sessionId))
            }
            "meshExecTerminate" -> {
                val options = call.argument<String>("options") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.meshExecTerminate(options) }
            }
            "enableMeshMsg" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                offload(p) { TsBridgeHolder.INSTANCE.core.enableMeshMsg(enable) }
            }
            "meshMsgSend" -> {
                val host = call.argument<String>("host") ?: ""
                val jsonPayload = call.argument<String>("jsonPayload") ?: ""
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 5000
                offload(p) { TsBridgeHolder.INSTANCE.core.meshMsgSend(host, jsonPayload, timeoutMs) }
            }
            "meshMsgDrain" -> offload(p) { TsBridgeHolder.INSTANCE.core.meshMsgDrain() }
            "sftpList" -> {
                val host = call.argument<String>("host") ?: ""
                val path = call.argument<String>("remotePath") ?: ""
                val port = call.argument<Int>("port") ?: 0
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 15000
                offload(p) { TsBridgeHolder.INSTANCE.core.sftpList(host, path, port, timeoutMs) }
            }
            "sftpStat" -> {
                val host = call.argument<String>("host") ?: ""
                val path = call.argument<String>("remotePath") ?: ""
                val port = call.argument<Int>("port") ?: 0
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 15000
                offload(p) { TsBridgeHolder.INSTANCE.core.sftpStat(host, path, port, timeoutMs) }
            }
            "sftpMkdir" -> {
                val host = call.argument<String>("host") ?: ""
                val path = call.argument<String>("remotePath") ?: ""
                val port = call.argument<Int>("port") ?: 0
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 15000
                offload(p) { TsBridgeHolder.INSTANCE.core.sftpMkdir(host, path, port, timeoutMs) }
            }
            "sftpDelete" -> {
                val host = call.argument<String>("host") ?: ""
                val path = call.argument<String>("remotePath") ?: ""
                val recursive = call.argument<Boolean>("recursive") ?: false
                val port = call.argument<Int>("port") ?: 0
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 15000
                offload(p) { TsBridgeHolder.INSTANCE.core.sftpDelete(host, path, recursive, port, timeoutMs) }
            }
            "sftpRename" -> {
                val host = call.argument<String>("host") ?: ""
                val oldPath = call.argument<String>("oldPath") ?: ""
                val newPath = call.argument<String>("newPath") ?: ""
                val port = call.argument<Int>("port") ?: 0
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 15000
                offload(p) { TsBridgeHolder.INSTANCE.core.sftpRename(host, oldPath, newPath, port, timeoutMs) }
            }
            "sftpDownload" -> {
                val host = call.argument<String>("host") ?: ""
                val remotePath = call.argument<String>("remotePath") ?: ""
                val localPath = call.argument<String>("localPath") ?: ""
                val transferId = call.argument<String>("transferId") ?: ""
                val port = call.argument<Int>("port") ?: 0
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 60000
                offload(p) {
                    TsBridgeHolder.INSTANCE.core.sftpDownload(
                        host, remotePath, localPath, transferId, port, timeoutMs
                    )
                }
            }
            "sftpUpload" -> {
                val host = call.argument<String>("host") ?: ""
                val localPath = call.argument<String>("localPath") ?: ""
                val remotePath = call.argument<String>("remotePath") ?: ""
                val transferId = call.argument<String>("transferId") ?: ""
                val port = call.argument<Int>("port") ?: 0
                val timeoutMs = call.argument<Int>("timeoutMs") ?: 60000
                offload(p) {
                    TsBridgeHolder.INSTANCE.core.sftpUpload(host, localPath, remotePath, transferId, port, timeoutMs)
                }
            }
            "sftpCancel" -> {
                val transferId = call.argument<String>("transferId") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.sftpCancel(transferId) }
            }
            "enableDeskStream" -> {
                val enable = call.argument<Boolean>("enable") ?: false
                // Both branches reply through offload, with the value returned by
                // core.enableDeskStream.
                if (enable) startDeskHost(p) else stopDeskHost(p)
            }
            "selfStatus" -> offload(p) { TsBridgeHolder.INSTANCE.core.selfStatus() }
            "deskStreamConnect" -> {
                val peerId = call.argument<String>("peerID") ?: ""
                val relayJson = call.argument<String>("relayJSON") ?: ""
                val controlMuted = call.argument<Boolean>("muted") ?: false
                val viewOnly = call.argument<Boolean>("viewOnly") ?: false
                offload(p) {
                    // Besides the Dart arguments, the core receives the fixed values 0L in the
                    // third position and false in the last.
                    TsBridgeHolder.INSTANCE.core.deskStreamConnectOpts(
                        peerId, relayJson, 0L, controlMuted, viewOnly, false
                    )
                }
            }
            "deskStreamSetViewOnly" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val on = call.argument<Boolean>("on") ?: false
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamSetViewOnly(sessionId, on) }
            }
            "deskStreamStatus" -> offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamStatus() }
            "deskStreamViewers" -> offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamViewers() }
            "deskStreamStats" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamStats(sessionId) }
            }
            "deskStreamSendInput" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val msgJson = call.argument<String>("msgJSON") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamSendInput(sessionId, msgJson) }
            }
            "deskStreamKick" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamKick(sessionId) }
            }
            "deskStreamCursor" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                // Under the standard codec, knownId arrives as Int or Long depending on its
                // magnitude, so both are widened to Long. A missing value or any other type gives
                // 0L.
                val knownId = when (val raw = call.argument<Any>("knownId")) {
                    is Int -> raw.toLong()
                    is Long -> raw
                    else -> 0L
                }
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamCursor(sessionId, knownId) }
            }
            "deskFileSend" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val pathsJson = call.argument<String>("pathsJSON") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.deskFileSend(sessionId, pathsJson) }
            }
            "deskFileCancel" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val transferId = call.argument<String>("transferId") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.deskFileCancel(sessionId, transferId) }
            }
            "deskFileTransfersPoll" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.deskFileTransfersPoll(sessionId) }
            }
            "deskDragStage" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val pathsJson = call.argument<String>("pathsJSON") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.deskDragStage(sessionId, pathsJson) }
            }
            "deskDragOut" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.deskDragOut(sessionId) }
            }
            "deskStreamClipboard" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                val msgJson = call.argument<String>("msgJSON") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamClipboard(sessionId, msgJson) }
            }
            "deskStreamClipboardPoll" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamClipboardPoll(sessionId) }
            }
            "deskStreamClose" -> {
                val sessionId = call.argument<Int>("sessionId") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.deskStreamClose(sessionId) }
            }
            "closeIngressForward" -> {
                val token = call.argument<String>("token") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.closeIngressForward(token) }
            }
            // Reports "android-emulator" when the Build constants look like an emulator.
            "platformHint" -> {
                // Each Build field falls back to "" so the string tests below never see null.
                val fp = Build.FINGERPRINT ?: ""; val model = Build.MODEL ?: ""
                val prod = Build.PRODUCT ?: ""
                // A single match is enough to mark an emulator. For example, MODEL
                // "sdk_gphone64_arm64" matches "sdk_gphone", and so does any PRODUCT containing
                // "sdk".
                val emu = fp.startsWith("generic") || fp.startsWith("unknown") ||
                    model.contains("google_sdk") || model.contains("Emulator") ||
                    model.contains("Android SDK built for") || model.contains("sdk_gphone") ||
                    prod.contains("sdk") || prod.contains("emulator")
                p.success(if (emu) "android-emulator" else "android")
            }
            "deviceName" -> p.success(readDeviceName())
            "deviceId" -> p.success(readDeviceId())
            "deskHostStatus" -> p.success(DeskStreamHostService.statusJSON())
            "cachedIPsJSON" -> offload(p) { TsBridgeHolder.INSTANCE.core.cachedIPsJSON() }
            "proxyStatus" -> offload(p) { TsBridgeHolder.INSTANCE.core.proxyStatus() }
            "stopProxy" -> offload(p) { TsBridgeHolder.INSTANCE.core.stopProxy() }
            "startProxy" -> {
                val mode = call.argument<String>("mode") ?: ""
                val listenAddr = call.argument<String>("listenAddr") ?: ""
                offload(p) { TsBridgeHolder.INSTANCE.core.startProxy(mode, listenAddr) }
            }
            "clearRoutePrefs" -> offload(p) { TsBridgeHolder.INSTANCE.core.clearRoutePrefs() }
            "logout" -> offload(p) { TsBridgeHolder.INSTANCE.core.logout() }
            "openIngressForward" -> {
                val tsnetPort = call.argument<Int>("tsnetPort") ?: 0
                val localPort = call.argument<Int>("localPort") ?: 0
                offload(p) { TsBridgeHolder.INSTANCE.core.openIngressForward(tsnetPort, localPort) }
            }
            else -> p.notImplemented()
        }
    }

    /** Runs [block] on the worker pool and delivers its result, or its
     *  error, on the main thread as a method-channel response. */
    private fun offload(
        p: MethodChannel.Result,
        block: () -> Any?
    ) {
        // This check also covers calls from startDeskHost and stopDeskHost, which reach offload
        // without going through onMethodCall's own check.
        if (disposed) {
            p.error("plugin_disposed", "Flutter bridge is no longer active", null)
            return
        }
        try {
            worker.execute {
                // The value is assigned only on the success path. The error branch returns from
                // the task, so exactly one of error or success is posted for each call.
                val value: Any?
                try {
                    value = block()
                } catch (e: Throwable) {
                    // The error message is the exception's message, or its toString when the
                    // message is null, sent under the code bridge_error.
                    main.post {
                        // The disposed test runs when the posted lambda executes, not when the
                        // task finishes. A dispose in between therefore silences the reply.
                        if (!disposed) {
                            p.error("bridge_error", e.message ?: e.toString(), null)
                        }
                    }
                    return@execute
                }
                main.post {
                    if (!disposed) {
                        p.success(value)
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // A rejected task is answered synchronously on the calling thread with
            // bridge_unavailable, instead of being posted.
            if (!disposed) {
                p.error("bridge_unavailable", "Flutter bridge worker is closed", null)
            }
        }
    }

    /** Runs [block] on the worker pool without delivering a result. */
    private fun offloadFireAndForget(block: () -> Unit) {
        // There is no result and no disposed check. An exception thrown by the block is not
        // reported to Dart, so callers catch their own, as stopVpnService does around down.
        worker.execute { block() }
    }

    /**
     * The method first validates controlURL, then picks between the direct core path and the
     * VpnService path. When VPN consent is already granted, prepare returns null, so the service
     * starts and Dart is answered at once. Otherwise the Result is parked in pending and answered
     * later from onActivityResult.
     */
    private fun handleUp(call: MethodCall, p: MethodChannel.Result) {
        val controlURL = call.argument<String>("controlURL") ?: ""
        val authKey = call.argument<String>("authKey") ?: ""
        val hostname = call.argument<String>("hostname") ?: ""
        // Only controlURL is checked; an empty authKey or hostname is passed on as "".
        if (controlURL.isBlank()) {
            p.error("bad_args", "controlURL is required", null)
            return
        }

        // Without a system tun the core is brought up directly, with no VpnService.
        val useSystemTun = call.argument<Boolean>("useSystemTun") ?: true
        if (!useSystemTun) {
            // Clearing the flag keeps a later down from sending ACTION_STOP to a service this path
            // never started.
            vpnServiceActive = false
            // The install callback ignores its argument and returns true, so it accepts every
            // input. After that, core.up receives -1 and 0 as its last two arguments.
            BridgeSetup.INSTANCE.install(activity, controlURL) { _ -> true }
            offload(p) { TsBridgeHolder.INSTANCE.core.up(controlURL, authKey, hostname, -1, 0) }
            return
        }

        // The flag is set before the consent outcome is known.
        vpnServiceActive = true

        // Otherwise we may need the user's VPN consent first.
        val consentIntent: Intent? = VpnService.prepare(activity)
        if (consentIntent != null) {
            // Only one start can wait for consent. A second up while the prompt is open replaces
            // the first, whose Result is answered here so its Dart call does not hang.
            pending?.result?.error("vpn_permission", "superseded by a newer up while VPN consent was open", null)
            pending = PendingStart(controlURL, authKey, hostname, p)
            // The result for this request code is delivered to the Activity. Only
            // onActivityResult, or dispose, resolves pending, so the host has to forward the
            // result there.
            activity.startActivityForResult(consentIntent, VPN_PERMISSION_REQUEST)
        } else {
            // Success here means the start intent was sent to JaldatoVpnService, not that the
            // tunnel is already up.
            startVpnService(controlURL, authKey, hostname)
            p.success(null)
        }
    }

    // Asks JaldatoVpnService to start with the given login parameters.
    private fun startVpnService(controlURL: String, authKey: String, hostname: String) {
        val svc = Intent(activity, JaldatoVpnService::class.java)
            .setAction(JaldatoVpnService.ACTION_START)
            .putExtra(JaldatoVpnService.EXTRA_CONTROL_URL, controlURL)
            .putExtra(JaldatoVpnService.EXTRA_AUTH_KEY, authKey)
            .putExtra(JaldatoVpnService.EXTRA_HOSTNAME, hostname)
        // This is reached from handleUp and from onActivityResult, with the same three values the
        // up call supplied.
        activity.startService(svc)
    }

    /**
     * This is the public hook for the host Activity. It ignores results after dispose, results for
     * other request codes, and results when nothing is pending. pending is cleared before replying
     * so one request cannot be answered twice. RESULT_OK starts the service and replies success;
     * any other result code replies vpn_permission.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (disposed) return
        if (requestCode != VPN_PERMISSION_REQUEST) return
        val p = pending ?: return
        pending = null
        if (resultCode == Activity.RESULT_OK) {
            startVpnService(p.controlURL, p.authKey, p.hostname)
            p.result.success(null)
        } else {
            p.result.error("vpn_permission", "user denied VpnService consent", null)
        }
    }

    /**
     * The method replies with whatever core.enableDeskStream(true) returns. Unlike the stop path,
     * it sends no intent to DeskStreamHostService.
     */
    private fun startDeskHost(p: MethodChannel.Result) {
        offload(p) {
            TsBridgeHolder.INSTANCE.core.enableDeskStream(true)
        }
    }

    /**
     * cancelAll runs synchronously on the calling thread, before any worker task starts. Because
     * of the finally, the stop intent is posted even if enableDeskStream(false) throws; in that
     * case offload still reports bridge_error to Dart.
     */
    private fun stopDeskHost(p: MethodChannel.Result) {
        // Cancel pending consent prompts before stopping the host.
        DeskConsentController.INSTANCE.cancelAll()
        offload(p) {
            try {
                TsBridgeHolder.INSTANCE.core.enableDeskStream(false)
            } finally {
                // Whatever the core returned, stop the host service on the main thread.
                main.post {
                    // runCatching swallows a failing startService, so the posted lambda cannot
                    // throw on the main thread.
                    runCatching {
                        activity.startService(
                            Intent(activity, DeskStreamHostService::class.java)
                                .setAction(DeskStreamHostService.ACTION_STOP)
                        )
                    }
                }
            }
        }
    }

    /**
     * core.down is queued on every call, even when no service was started, and emitStopped follows
     * whether or not down threw. ACTION_STOP is sent at most once per active start, because the
     * flag is cleared before the intent is sent. Failures from startService are ignored.
     */
    private fun stopVpnService() {
        offloadFireAndForget {
            try {
                TsBridgeHolder.INSTANCE.core.down()
            } catch (_: Throwable) {
            }
            TsBridgeHolder.INSTANCE.emitStopped()
        }
        if (!vpnServiceActive) return
        vpnServiceActive = false
        val intent = Intent(activity, JaldatoVpnService::class.java)
            .setAction(JaldatoVpnService.ACTION_STOP)
        try {
            activity.startService(intent)
        } catch (_: Throwable) {
        }
    }

    /**
     * All four sinks write to the same EventSink, so general, cursor, desk-viewer and attention
     * payloads share one Dart stream. Nothing here tags which sink a payload came from.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        if (disposed) return
        // Each lambda captures events. Comparing eventSink === events makes a lambda from an
        // earlier listen drop its payloads once a newer onListen or onCancel has run.
        eventSink = events
        // Every sink hops to the main thread and only delivers while this
        // listener is still the current one.
        TsBridgeHolder.INSTANCE.setSink { payload ->
            main.post {
                if (!disposed && eventSink === events) events?.success(payload)
            }
        }
        TsBridgeHolder.INSTANCE.setCursorSink { payload ->
            main.post {
                if (!disposed && eventSink === events) events?.success(payload)
            }
        }
        // Each install call comes after the setter for its sink, so every listener starts with its
        // sink already in place.
        TsBridgeHolder.INSTANCE.installCursorListener()
        TsBridgeHolder.INSTANCE.setDeskViewersSink { payload ->
            main.post {
                if (!disposed && eventSink === events) events?.success(payload)
            }
        }
        TsBridgeHolder.INSTANCE.setAttentionSink { payload ->
            main.post {
                if (!disposed && eventSink === events) events?.success(payload)
            }
        }
        TsBridgeHolder.INSTANCE.installDeskViewersListener()
        TsBridgeHolder.INSTANCE.installDeskHostAttentionListener()
    }

    override fun onCancel(arguments: Any?) {
        if (disposed) return
        // This clears the same four sinks as dispose but leaves disposed false, so a later
        // onListen can attach again.
        eventSink = null
        TsBridgeHolder.INSTANCE.setSink(null)
        TsBridgeHolder.INSTANCE.setCursorSink(null)
        TsBridgeHolder.INSTANCE.setDeskViewersSink(null)
        TsBridgeHolder.INSTANCE.setAttentionSink(null)
    }

    /** Stop all callbacks into Flutter before FlutterEngine destruction. */
    fun dispose() {
        // A second call returns immediately.
        if (disposed) return
        disposed = true
        // A consent prompt that is still open gets an error reply so its Dart future completes. A
        // late consent result is then ignored by onActivityResult, since disposed is already set.
        pending?.let { p ->
            p.result.error(
                "plugin_disposed",
                "VPN authorization was cancelled by Flutter engine teardown",
                null
            )
        }
        pending = null
        eventSink = null
        TsBridgeHolder.INSTANCE.setSink(null)
        TsBridgeHolder.INSTANCE.setCursorSink(null)
        TsBridgeHolder.INSTANCE.setDeskViewersSink(null)
        TsBridgeHolder.INSTANCE.setAttentionSink(null)
        // The registry is cleared before stop, and a failure in stop is swallowed so
        // worker.shutdown still runs.
        deskSink.textureRegistry = null
        try { deskSink.stop() } catch (_: Throwable) {}
        // shutdown lets already queued tasks run, but the disposed checks drop their posted
        // replies. Any later execute call is rejected.
        worker.shutdown()
    }

    private fun readDeviceId(): String {
        // Returns ANDROID_ID; a null value from Settings, or any thrown exception, becomes "".
        return try { Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() } catch (_: Throwable) { "" }
    }

    /**
     * On API 25 (N_MR1) and later, the user-set device name is preferred unless it is null or
     * blank. Otherwise the method uses the trimmed MODEL, then the trimmed PRODUCT if MODEL is
     * empty. For example, a MODEL of "  " trims to "" and falls through to PRODUCT. The result is
     * "" when all sources are empty.
     */
    private fun readDeviceName(): String {
        // Android has a user-assigned "device name" (Settings.Global.device_name).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                val dn = Settings.Global.getString(activity.contentResolver, Settings.Global.DEVICE_NAME)
                if (!dn.isNullOrBlank()) return dn
            } catch (_: Throwable) {}
        }
        var n = Build.MODEL.orEmpty().trim()
        if (n.isEmpty()) n = Build.PRODUCT.orEmpty().trim()
        return n
    }
}

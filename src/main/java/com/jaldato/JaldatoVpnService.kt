package com.jaldato

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.Os
import android.util.Log

import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

import org.json.JSONObject

/**
 * jaldato-side VpnService that hosts the tunnel: it establishes the TUN,
 * brings the core up on it and follows network changes.
 *
 * Action constants:
 *
 *   com.jaldato.action.START          controlURL, authKey, hostname extras
 *   com.jaldato.action.STOP           (no extras)
 *   com.jaldato.action.SET_EXIT_NODE  exitNodeID extra
 *
 * Without an exit node only the tailnet range is routed into the tunnel;
 * with one, all traffic is.
 */
class JaldatoVpnService : VpnService() {
    data class Session(
        val controlURL: String,
        val authKey: String,
        val hostname: String,
        @Volatile var tunFd: Int,
        // Kept so rebuildTun can fall back to them when new values are blank.
        @Volatile var ipv4: String,
        @Volatile var ipv6: String,
        @Volatile var dnsSuffix: String,
        @Volatile var exitNodeID: String
    )

    @Volatile
    private var session: Session? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Rebuilds are posted here, so they run one at a time on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /// Minimum gap between two rebinds triggered by network changes.
    private val rebindMinIntervalMs = 500L
    private var lastRebindMs = 0L

    /// Set while a TUN rebuild is pending; further rebuild requests
    /// arriving meanwhile are dropped.
    private val rebuildInFlight =
        AtomicBoolean(false)

    private val observer = TsBridgeHolder.Observer { status ->
        if (!rebuildInFlight.get()) {
            main.post { VpnNotification.update(this, status) }
        }
        val s = session ?: return@Observer
        val ips = parseIPs(status)
        val ipv4 = ips.first
        val ipv6 = ips.second
        val dnsSuffix = parseString(status, "dnsSuffix")
        val exitNodeID = parseString(status, "exitNodeID")
        // exitNodeCleared must be computed before s.exitNodeID is overwritten below. Only a
        // cleared exit node triggers a rebuild here; a newly reported one just updates the stored
        // ID and the routes stay as they are.
        val exitNodeCleared = s.exitNodeID.isNotBlank() && exitNodeID.isBlank()
        if (exitNodeID != s.exitNodeID) {
            s.exitNodeID = exitNodeID
        }
        val ipChanged =
            !((ipv4.isBlank() && ipv6.isBlank()) || (ipv4 == s.ipv4 && ipv6 == s.ipv6))
        val suffixChanged = dnsSuffix.isNotBlank() && dnsSuffix != s.dnsSuffix
        if (ipChanged || suffixChanged || exitNodeCleared) {
            // This claims the single rebuild slot, which the posted block frees in its finally. A
            // trigger that arrives while the slot is held is dropped, not retried.
            if (!rebuildInFlight.compareAndSet(false, true)) {
                Log.i(TAG, "tun rebuild: trigger coalesced (rebuildInFlight=true)")
                return@Observer
            }
            Log.i(
                TAG,
                "tun rebuild needed: ipChanged=$ipChanged suffixChanged=$suffixChanged exitNodeCleared=$exitNodeCleared" +
                    " v4=$ipv4 v6=$ipv6 suffix=$dnsSuffix exitNodeID=$exitNodeID" +
                    " (was v4=${s.ipv4} v6=${s.ipv6} suffix=${s.dnsSuffix} exitNodeID=${s.exitNodeID})"
            )
            main.post {
                try {
                    // s.exitNodeID was updated above, so the rebuild uses the latest reported exit
                    // node.
                    rebuildTun(ipv4, ipv6, dnsSuffix, s.exitNodeID)
                } finally {
                    rebuildInFlight.set(false)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        TsBridgeHolder.INSTANCE.attachContext(this)
        VpnNotification.attach(this, TsBridgeHolder.INSTANCE.core.status())
        TsBridgeHolder.INSTANCE.addObserver(observer)
    }

    override fun onDestroy() {
        // Removed before teardown so status updates stop posting rebuilds.
        TsBridgeHolder.INSTANCE.removeObserver(observer)
        unregisterNetworkCallback()
        handleStop()
        VpnNotification.dismiss(this)
        super.onDestroy()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        when (intent?.action) {
            ACTION_START -> handleStart(intent)
            ACTION_STOP -> handleStop()
            ACTION_SET_EXIT_NODE -> {
                // A missing extra becomes "", which rebuilds with split-tunnel routing.
                val id = intent.getStringExtra(EXTRA_EXIT_NODE_ID) ?: ""
                handleSetExitNode(id)
            }
            else -> {
                // Null intent (sticky restart) or unknown action: nothing to do.
            }
        }
        // After a sticky restart the intent is null, so no session is started.
        return START_STICKY
    }

    private fun handleStart(intent: Intent) {
        // A second START while a session exists is ignored, even with different extras, until
        // STOP.
        if (session != null) return
        val controlURL = intent.getStringExtra(EXTRA_CONTROL_URL) ?: ""
        val authKey = intent.getStringExtra(EXTRA_AUTH_KEY) ?: ""
        val hostname = intent.getStringExtra(EXTRA_HOSTNAME) ?: ""

        // Install the bridge with a socket-protect callback before the
        // core is brought up.
        BridgeSetup.INSTANCE.install(this, controlURL) { fd ->
            val ok = protect(fd as Int)
            if (!ok) Log.w(TAG, "protect(fd=$fd) returned false")
            ok
        }

        // Use the IPs cached from a previous session; fall back to a
        // placeholder IPv4 for the TUN when none is cached.
        val cachedIPs = TsBridgeHolder.INSTANCE.core.cachedIPs(hostname.ifBlank { Build.MODEL })
        val cachedIpv4 = cachedIPs.first
        val ipv6 = cachedIPs.second
        // The session below stores cachedIpv4, which may be blank, not this placeholder. The first
        // status with a real IPv4 then counts as a change.
        val ipv4 = cachedIpv4.ifBlank { PLACEHOLDER_IPV4 }

        // Restore the persisted exit node so the first TUN already uses
        // full-tunnel routing.
        val cachedExitNode = TsBridgeHolder.INSTANCE.core.persistedExitNodeID(hostname.ifBlank { Build.MODEL })
        if (cachedExitNode.isNotBlank()) {
            Log.i(TAG, "handleStart: restoring exit node $cachedExitNode — full-tunnel routing")
        }

        val tunFd = establishTun(ipv4, ipv6, "", cachedExitNode)
        if (tunFd == null) {
            stopSelf()
            return
        }

        // After detachFd the ParcelFileDescriptor no longer closes the fd; ownership passes to the
        // core. If core.up fails, this code must close it.
        val rawFd = tunFd.detachFd()
        Log.i(TAG, "core.up controlURL=$controlURL hostname=$hostname tunFd=$rawFd")
        val err = TsBridgeHolder.INSTANCE.core.up(controlURL, authKey, hostname, rawFd, DEFAULT_MTU)
        if (err != null) {
            Log.e(TAG, "core.up failed: $err")
            TsBridgeHolder.INSTANCE.emitError(err)
            // Close the detached fd ourselves after a failed core.up.
            try {
                val fdObj = FileDescriptor()
                // FileDescriptor has no public int constructor, so the private "descriptor" field
                // is set to wrap rawFd for Os.close. If reflection fails, the fd stays open.
                val field = FileDescriptor::class.java.getDeclaredField("descriptor")
                field.isAccessible = true
                field.setInt(fdObj, rawFd)
                Os.close(fdObj)
            } catch (_: Throwable) {
                // Best-effort.
            }
            stopSelf()
            return
        }

        // Set only after core.up succeeds; until then the observer and onNetworkChange return
        // early.
        session =
            Session(
                controlURL = controlURL,
                authKey = authKey,
                hostname = hostname,
                tunFd = rawFd,
                ipv4 = cachedIpv4,
                ipv6 = ipv6,
                dnsSuffix = "",
                exitNodeID = cachedExitNode
            )

        registerNetworkCallback()

        // Diagnostic connectivity check on a background thread; results
        // are only logged.
        runConnectivityCheck("www.baidu.com", "www.baidu.com:80")
    }

    private fun establishTun(
        ipv4: String,
        ipv6: String,
        dnsSuffix: String,
        exitNodeID: String = ""
    ): ParcelFileDescriptor? {
        // Opens MainActivity when the VPN entry is tapped in the system UI.
        val configIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // Full-tunnel vs split-tunnel routing is decided here based on
        // whether an exit node is active. No exit node → only tailnet
        // CGNAT range (100.64.0.0/10) is routed into the VPN; everything
        // else goes out via the normal underlying network. Exit node →
        // default routes (0.0.0.0/0 + ::/0) so all traffic exits through
        // the selected peer.
        val hasExitNode = exitNodeID.isNotBlank()
        val builder =
            Builder()
                .setSession("jaldato")
                .setMtu(DEFAULT_MTU)
                .addAddress(ipv4, 32)
                .addDnsServer("100.100.100.100")
                // Exclude jaldato from its own tunnel so its own traffic
                // uses the underlying network.
                .addDisallowedApplication(packageName)
                .setConfigureIntent(configIntent)
                .setBlocking(false)
        // In split mode no IPv6 route is added, even when an IPv6 address is.
        if (!hasExitNode) {
            // Tailnet-only: route CGNAT /10 only so non-mesh
            // traffic bypasses the tunnel and goes out natively.
            builder.addRoute("100.64.0.0", 10)
        } else {
            // Exit node active: route everything through the TUN so
            // all traffic exits via the selected peer.
            builder.addRoute("0.0.0.0", 0)
            // Added whether or not an IPv6 address is set below, so IPv6 traffic also enters the
            // TUN in full-tunnel mode.
            builder.addRoute("::", 0)
        }
        if (ipv6.isNotBlank()) {
            builder.addAddress(ipv6, 128)
        }
        if (dnsSuffix.isNotBlank()) {
            builder.addSearchDomain(dnsSuffix)
        }
        // Emit a user-visible error if Builder.establish() comes back
        // null OR throws.
        return try {
            val fd = builder.establish()
            if (fd == null) {
                TsBridgeHolder.INSTANCE.emitError("VpnService.Builder.establish returned null (permission revoked?)")
            }
            fd
        } catch (t: Throwable) {
            TsBridgeHolder.INSTANCE.emitError("VpnService.Builder.establish failed: ${t.message}")
            null
        }
    }

    private fun handleStop() {
        Log.i(TAG, "handleStop")
        unregisterNetworkCallback()
        // Cleared first so the observer and network callbacks stop acting while the core goes
        // down. Runs even without a session; core.down is called and stopped is emitted either
        // way.
        session = null
        try {
            TsBridgeHolder.INSTANCE.core.clearDNSOverride()
        } catch (t: Throwable) {
            Log.w(TAG, "clearDNSOverride threw", t)
        }
        val err =
            try {
                TsBridgeHolder.INSTANCE.core.down()
            } catch (t: Throwable) {
                Log.w(TAG, "core.down threw", t)
                null
            }
        if (err != null) TsBridgeHolder.INSTANCE.emitError(err)
        TsBridgeHolder.INSTANCE.emitStopped()
        stopSelf()
    }

    /// Network change callback fired by ConnectivityManager. Rebinds
    /// are throttled to one per rebindMinIntervalMs.
    private fun onNetworkChange(event: String) {
        val s = session ?: return
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle. Events
        // at 1000, 1300 and 1600 ms: the second is dropped (300 < 500), the third passes (600).
        // Dropped events are not replayed.
        val now = SystemClock.elapsedRealtime()
        val sinceLast = now - lastRebindMs
        if (sinceLast < rebindMinIntervalMs) {
            // Too soon after the last rebind.
            return
        }
        lastRebindMs = now
        Log.i(TAG, "network change: $event — rebinding magicsock + refreshing DNS")

        // Re-read system DNS — the new network may have different DNS servers.
        val systemDNS = readSystemDNS()
        val finalDNS = if (systemDNS.isNotBlank()) systemDNS else DNS_FALLBACK
        Log.i(TAG, "network change: setting system DNS: $finalDNS (raw=$systemDNS)")
        TsBridgeHolder.INSTANCE.core.setSystemDNS(finalDNS)

        // Run rebind off the main thread and log its result.
        Thread {
            // A new thread per accepted event; the throttle limits this to one every 500 ms.
            val r = TsBridgeHolder.INSTANCE.core.rebindMagicsock()
            Log.i(TAG, "rebindMagicsock result: $r")
        }.start()
    }

    /// DNS servers of the underlying (non-VPN) networks as a
    /// comma-separated list, or public resolvers when none are found.
    private fun readSystemDNS(): String {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return DNS_FALLBACK
        // Order: the first validated non-VPN network with DNS wins, then the first unvalidated
        // one, then the public fallback. VPN networks, including this service's own TUN, are
        // skipped.
        val all = cm.getAllNetworks()
        Log.i(TAG, "readSystemDNS scanning ${all.size} network(s)")
        // Pick DNS from a validated non-VPN network, skipping ANY
        // VPN-flagged network. If no validated non-VPN network is found,
        // fall back to the first non-VPN network (even unvalidated), then
        // to public DNS as last resort.
        var fallbackUnvalidated = ""
        for (network in all) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            val isVpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val dns = cm.getLinkProperties(network)
                ?.dnsServers
                ?.joinToString(",") { it.hostAddress ?: "" }
                ?.trim { it == ',' }
                .orEmpty()
            Log.i(TAG, "  net=$network vpn=$isVpn validated=$validated dns=[$dns]")
            if (isVpn || dns.isBlank()) continue
            if (validated) {
                return dns
            } else if (fallbackUnvalidated.isBlank()) {
                fallbackUnvalidated = dns
            }
        }
        return when {
            fallbackUnvalidated.isNotBlank() -> fallbackUnvalidated
            else -> {
                Log.w(TAG, "no non-VPN DNS servers found, falling back to public")
                DNS_FALLBACK
            }
        }
    }

    /**
     * Malformed JSON yields two blanks, which the observer treats as no IP change.
     */
    private fun parseIPs(json: String): Pair<String, String> {
        return try {
            val o = JSONObject(json)
            val ipv4 = o.optString("ipv4", "")
            val ipv6 = o.optString("ipv6", "")
            Pair(ipv4, ipv6)
        } catch (t: Throwable) {
            Pair("", "")
        }
    }

    private fun parseString(json: String, key: String): String {
        return try {
            val o = JSONObject(json)
            o.optString(key, "")
        } catch (t: Throwable) {
            ""
        }
    }

    /// Resolve the controlURL host with Android's system resolver on a
    /// background thread and hand the addresses to the core as a DNS
    /// override for that host.
    private fun preloadControlDNS(controlURL: String) {
        // The host is null for a URL without a scheme, such as "example.com", which parses as a
        // path.
        val host = runCatching { URI(controlURL).host }
            .getOrNull()
            ?.takeIf { it.isNotBlank() } ?: run {
            Log.w(TAG, "preloadControlDNS: controlURL has no host: $controlURL")
            return
        }

        // Skip DNS preload if the host is already a literal IP.
        if (Pattern.compile("^([0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*)$").matcher(host).matches()) {
            Log.i(TAG, "preloadControlDNS: controlURL host is a literal IP, skipping: $host")
            return
        }

        // Fire-and-forget so the caller is not blocked on DNS.
        Thread(
            {
                try {
                    val addrs = InetAddress.getAllByName(host)
                    if (addrs.isEmpty()) {
                        Log.w(TAG, "preloadControlDNS: $host resolved to 0 addresses")
                        return@Thread
                    }
                    val servers = addrs.joinToString(",") { it.hostAddress ?: "" }
                    Log.i(TAG, "preloadControlDNS: $host -> $servers")
                    TsBridgeHolder.INSTANCE.core.setDNSOverride(host, servers)
                } catch (t: Throwable) {
                    Log.w(TAG, "preloadControlDNS: $host: $t")
                }
            },
            "jaldato-dns-preload"
        ).start()
    }

    private fun handleSetExitNode(exitNodeID: String) {
        val s = session
        if (s == null) {
            Log.i(TAG, "handleSetExitNode: ignored — no active session")
            return
        }
        // A request that arrives while a rebuild is pending is dropped, not queued; the caller has
        // to send it again.
        if (!rebuildInFlight.compareAndSet(false, true)) {
            Log.i(TAG, "handleSetExitNode: coalesced (rebuildInFlight=true)")
            return
        }
        Log.i(TAG, "handleSetExitNode: $exitNodeID (was ${s.exitNodeID})")
        // Rebuild the TUN on the main thread with the new exit node.
        main.post {
            try {
                rebuildTun(s.ipv4, s.ipv6, s.dnsSuffix, exitNodeID)
            } finally {
                rebuildInFlight.set(false)
            }
        }
    }

    private fun rebuildTun(ipv4: String, ipv6: String, dnsSuffix: String, exitNodeID: String) {
        // Queued rebuilds that run after STOP or a failed rebuild find no session and return.
        val s = session ?: return
        // Take the core down, then re-establish the TUN with the new
        // routes and hand it to core.up() again.
        TsBridgeHolder.INSTANCE.core.down()

        // Re-read system DNS before rebuilding (network may have changed).
        val systemDNS = readSystemDNS()
        val finalDNS = if (systemDNS.isNotBlank()) systemDNS else DNS_FALLBACK
        Log.i(TAG, "rebuild: setting system DNS: $finalDNS (raw=$systemDNS)")
        TsBridgeHolder.INSTANCE.core.setSystemDNS(finalDNS)
        // Preload controlURL DNS before the core comes back up.
        preloadControlDNS(s.controlURL)

        // Fall back to the session's cached values where the new ones
        // are blank.
        val effectiveIpv4 = if (ipv4.isNotBlank()) ipv4 else s.ipv4.ifBlank { PLACEHOLDER_IPV4 }
        val effectiveSuffix = if (dnsSuffix.isNotBlank()) dnsSuffix else s.dnsSuffix
        val effectiveIpv6 = if (ipv6.isNotBlank()) ipv6 else s.ipv6

        // Re-establish TUN with the new routes.
        val pfd = establishTun(effectiveIpv4, effectiveIpv6, effectiveSuffix, exitNodeID)
        if (pfd == null) {
            // establishTun already emitted the error.
            session = null
            stopSelf()
            return
        }
        val rawFd = pfd.detachFd()
        val err = TsBridgeHolder.INSTANCE.core
            .up(s.controlURL, s.authKey, s.hostname, rawFd, DEFAULT_MTU)
        if (err != null) {
            TsBridgeHolder.INSTANCE.emitError(err)
            // As in handleStart, the detached fd is still ours after a failed core.up.
            runCatching { ParcelFileDescriptor.adoptFd(rawFd).close() }
            session = null
            stopSelf()
            return
        }
        // A new Session replaces the old one; the updated values exist only in this copy.
        session =
            s.copy(
                tunFd = rawFd,
                ipv4 = effectiveIpv4,
                ipv6 = effectiveIpv6,
                dnsSuffix = effectiveSuffix,
                exitNodeID = exitNodeID
            )

        // Log a connectivity check through the rebuilt tunnel.
        runConnectivityCheck("www.baidu.com", "www.baidu.com:80")
    }

    private fun registerNetworkCallback() {
        // Registering twice is a no-op.
        if (networkCallback != null) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        connectivityManager = cm
        val req =
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
        val cb =
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    onNetworkChange("available/$network")
                }
                override fun onCapabilitiesChanged(
                    network: Network,
                    caps: NetworkCapabilities
                ) {
                    // Only react once the network is validated.
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        onNetworkChange("validated/$network")
                    }
                }
                override fun onLost(network: Network) {
                    onNetworkChange("lost/$network")
                }
            }
        try {
            cm.registerNetworkCallback(req, cb)
            networkCallback = cb
            Log.i(TAG, "network callback registered")
        } catch (t: Throwable) {
            Log.w(TAG, "registerNetworkCallback failed", t)
        }
    }

    /// Logs a DNS lookup of [url] and a TCP connect to [addr]
    /// ("host:port", port defaults to 80) on a background thread.
    private fun runConnectivityCheck(url: String, addr: String) {
        Thread {
            try {
                val addrs = InetAddress.getAllByName(url)
                Log.i(TAG, "conn-check: DNS $url -> ${addrs.joinToString(", ") { it.hostAddress ?: "?" }}")
            } catch (t: Throwable) {
                Log.w(TAG, "conn-check: DNS $url FAILED: ${t.message}")
            }
            try {
                val parts = addr.split(":")
                val socket = Socket()
                val host = parts[0]
                // The port defaults to 80 when it is missing or not a number; the connect times
                // out after 5000 ms.
                val port = parts.getOrNull(1)?.toIntOrNull() ?: 80
                socket.use { it.connect(InetSocketAddress(host, port), 5000) }
                Log.i(TAG, "conn-check: TCP $addr OK")
            } catch (t: Throwable) {
                Log.w(TAG, "conn-check: $t")
            }
        }.start()
    }
    private fun unregisterNetworkCallback() {
        val cb = networkCallback ?: return
        try {
            connectivityManager?.unregisterNetworkCallback(cb)
            Log.i(TAG, "network callback unregistered")
        } catch (t: Throwable) {
            Log.w(TAG, "unregisterNetworkCallback failed", t)
        }
        // Cleared even if unregistering threw, so a later register is not blocked.
        networkCallback = null
    }

    companion object {
        private const val TAG = "jaldato.vpn"

        const val ACTION_START = "com.jaldato.action.START"
        const val ACTION_STOP = "com.jaldato.action.STOP"
        const val ACTION_SET_EXIT_NODE = "com.jaldato.action.SET_EXIT_NODE"

        const val EXTRA_CONTROL_URL = "controlURL"
        const val EXTRA_AUTH_KEY = "authKey"
        const val EXTRA_HOSTNAME = "hostname"
        const val EXTRA_EXIT_NODE_ID = "exitNodeID"

        /**
         * 1280 is the minimum link MTU that IPv6 requires.
         */
        private const val DEFAULT_MTU = 1280
        /// Placeholder CGNAT address used for the TUN when no IPv4 is
        /// cached from a previous session.
        private const val PLACEHOLDER_IPV4 = "100.64.0.2"
        /// Public resolvers used when no underlying network DNS is found.
        private const val DNS_FALLBACK = "223.5.5.5,1.1.1.1"
    }
}

/*
 * Sets up the bridge core held by TsBridgeHolder. install registers a protector and an interface
 * lister, starts a background lookup of the control URL's host, and passes a DNS server list to
 * the bridge. That list is comma-separated and comes from the first validated non-VPN network.
 * Failing that, it comes from the first non-VPN network with servers, and otherwise from a fixed
 * public pair. The static call* methods give other classes access to the private helpers. Lookup
 * failures in preloadDNSForHost are only logged.
 */
package com.jaldato;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import app.functional.UnaryFn;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class BridgeSetup {

    public static final BridgeSetup INSTANCE = new BridgeSetup();
    private static final String TAG = "examplenet.tsbridge";
    /**
     * Comma-separated, the same format readSystemDNS builds and setSystemDNS receives.
     */
    private static final String DNS_FALLBACK = "223.5.5.5,1.1.1.1";

    private BridgeSetup() {
    }

    // Entry points used by the hook and task classes.
    public static String callListInterfaces() {
        return listInterfaces();
    }

    public static CharSequence callToHostText(InetAddress address) {
        return toHostText(address);
    }

    public static CharSequence callToSystemHostText(InetAddress address) {
        return toSystemHostText(address);
    }

    public static void callPreloadDNSForHost(String host) {
        preloadDNSForHost(host);
    }

    private static final String listInterfaces() {
        return InterfaceLister.INSTANCE.listInterfacesJson();
    }

    /**
     * Install the protector and InterfaceLister hooks on the bridge.
     *
     * Also resolves DNS for the control plane URL and passes the system
     * DNS servers to the bridge.
     */
    public final void install(Context context, String controlUrl, UnaryFn protector) {
        // Each getClass call is a null check: a null argument throws NullPointerException before
        // any hook is installed.
        context.getClass();
        controlUrl.getClass();
        protector.getClass();

        Log.i(TAG, "installing protect hook (pre-up)");
        TsBridgeHolder.INSTANCE.getCore().installProtector(protector);

        preloadControlDNS(controlUrl);

        Log.i(TAG, "installing InterfaceLister hook");
        TsBridgeHolder.INSTANCE.getCore().installInterfaceLister(new SupplierDispatch(1));

        // Pass the system DNS servers to the bridge, falling back to public
        // resolvers when none were found.
        String rawDns = readSystemDNS(context);
        String dns = rawDns;
        if (StringsKt.isBlank(dns)) {
            dns = DNS_FALLBACK;
        }
        Log.i(TAG, "setting system DNS: " + dns + " (raw=" + rawDns + ")");
        TsBridgeHolder.INSTANCE.getCore().setSystemDNS(dns);
    }

    /**
     * Resolve the control plane's host via Android DNS and set the
     * result as a DNS override on the bridge. Called from install().
     */
    private final void preloadControlDNS(String controlUrl) {
        String host;
        try {
            // A parse error and a URL without an authority both reach the no-host return below.
            // For example, new URI("example.com") parses as a relative path, so getHost gives
            // null.
            host = new URI(controlUrl).getHost();
        } catch (Throwable error) {
            host = null;
        }
        if (host == null || StringsKt.isBlank(host)) {
            Log.w(TAG, "preloadControlDNS: controlURL has no host: " + controlUrl);
            return;
        }

        // If the host is already a literal IP, skip the DNS lookup — there's
        // nothing to resolve.
        if (Pattern.compile("^([0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*)$").matcher(host).matches()) {
            Log.i(TAG, "preloadControlDNS: controlURL host is a literal IP, skipping: " + host);
            return;
        }

        // Fire-and-forget: resolve on a background thread.
        Thread thread = new Thread(
                new StringTask(host, 0),
                "examplenet-dns-preload"
        );
        thread.start();
    }

    private static final void preloadDNSForHost(String host) {
        try {
            // This lookup uses the platform resolver, not the bridge. An unknown host throws and
            // lands in the catch below.
            InetAddress[] all = InetAddress.getAllByName(host);
            if (all.length == 0) {
                Log.w(TAG, "preloadControlDNS: " + host + " resolved to 0 addresses");
                return;
            }
            // Use clean IP text (not toString).
            String record = ArraysKt.joinToString(all, ",", "", "", -1, "...", new ResultMapper(1));
            Log.i(TAG, "preloadControlDNS: " + host + " -> " + record);
            TsBridgeHolder.INSTANCE.getCore().setDNSOverride(host, record);
        } catch (Throwable error) {
            // A failure here, including one from setDNSOverride, leaves no override for this host
            // and is not passed to the caller.
            Log.w(TAG, "preloadControlDNS: " + host + ": " + error);
        }
    }

    /**
     * getHostAddress gives the numeric form, and null becomes "" so callers always get non-null
     * text. This is the same mapping as toHostText.
     */
    private static final CharSequence toSystemHostText(InetAddress inetAddress) {
        String hostAddress = inetAddress.getHostAddress();
        if (hostAddress != null) {
            return hostAddress;
        }
        return "";
    }

    private static final CharSequence toHostText(InetAddress inetAddress) {
        String hostAddress = inetAddress.getHostAddress();
        if (hostAddress != null) {
            return hostAddress;
        }
        return "";
    }

    /**
     * Read the DNS servers of the non-VPN networks from Android
     * ConnectivityManager, preferring a validated network. Falls back to
     * public resolvers when none are found.
     */
    private final String readSystemDNS(Context context) {
        Object systemService = context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing or unexpected service yields the public fallback rather than an error.
        ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
        if (connectivityManager == null) {
            return DNS_FALLBACK;
        }
        Network[] allNetworks = connectivityManager.getAllNetworks();
        Log.i(TAG, "readSystemDNS scanning " + allNetworks.length + " network(s)");
        // Holds the first usable unvalidated list. A validated network returns at once and takes
        // precedence over it.
        String candidate = "";
        for (Network network : allNetworks) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                boolean isVpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                boolean validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                // Networks without link properties count as having no servers, so their text ends
                // up blank and they are skipped.
                List dnsServers = linkProperties != null ? linkProperties.getDnsServers() : null;
                if (dnsServers == null) {
                    dnsServers = Collections.emptyList();
                }
                String dns = CollectionsKt.joinToString(dnsServers, ",", "", "", -1, "...", new ResultMapper(2));
                // Trim leading and trailing commas.
                {
                    int start = 0;
                    int length = dns.length() - 1;
                    boolean startFound = false;
                    while (true) {
                        if (start <= length) {
                            char ch = dns.charAt(!startFound ? start : length);
                            boolean isComma = ch == ',';
                            if (startFound) {
                                if (!isComma) {
                                    break;
                                }
                                length--;
                            } else if (isComma) {
                                start++;
                            } else {
                                startFound = true;
                            }
                        } else {
                            break;
                        }
                    }
                    dns = dns.subSequence(start, length + 1).toString();
                }
                boolean isEmpty = StringsKt.isBlank(dns);
                Log.i(TAG, "  net=" + network + " vpn=" + isVpn + " validated=" + validated + " dns=[" + dns + "]");
                if (!isVpn && !isEmpty) {
                    if (validated) {
                        return dns;
                    }
                    if (StringsKt.isBlank(candidate)) {
                        candidate = dns;
                    }
                }
            }
        }
        if (!StringsKt.isBlank(candidate)) {
            return candidate;
        }
        Log.w(TAG, "no non-VPN DNS servers found, falling back to public");
        // Reached when every network is a VPN, has no capabilities, or lists no servers, including
        // when there are no networks at all.
        return DNS_FALLBACK;
    }
}

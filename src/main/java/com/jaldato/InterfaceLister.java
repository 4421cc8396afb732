package com.jaldato;

import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Enumerates network interfaces as a compact JSON array, leaving out tunnel
 * and other virtual interfaces by name prefix.
 */
public final class InterfaceLister {

    private static final String TAG = "jaldato.iface";

    public static final InterfaceLister INSTANCE = new InterfaceLister();

    private InterfaceLister() {}

    /**
     * Non-loopback interfaces whose names start with any of these prefixes are skipped.
     */
    private static final List<String> skipPrefixes = Arrays.asList(new String[]{
        "tun", "wg", "tap", "tailscale", "utun", "dummy", "sit", "nlmon"
    });

    /** Formats a byte as two lowercase hex digits. */
    private static CharSequence formatHexByteImpl(byte b) {
        // Formatter treats a negative Byte as unsigned for %x, so (byte) -1 gives "ff", not
        // "ffffffff".
        return String.format("%02x", b);
    }

    /** Formats a byte as two lowercase hex digits. */
    public static CharSequence formatHexByte(byte b) {
        return formatHexByteImpl(b);
    }

    /**
     * Returns a JSON array of objects with name, index, mtu, flags, hardwareAddr and addrs.
     * "[]" when no interfaces can be enumerated; on a failure midway, the entries gathered so far.
     */
    public final String listInterfacesJson() {
        JSONArray out = new JSONArray();
        List<String> skipped = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, meaning no interfaces, yields "[]".
            if (ifaces == null) return "[]";
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                // Loopback interfaces are kept whatever their name.
                boolean loopback;
                // isLoopback can throw SocketException. Such an interface is treated as
                // non-loopback, so the name filter still applies.
                try {
                    loopback = iface.isLoopback();
                } catch (Throwable ignored) {
                    loopback = false;
                }
                if (!loopback && shouldSkipInterface(iface.getName())) {
                    skipped.add(iface.getName());
                    continue;
                }
                JSONObject entry = new JSONObject();
                entry.put("name", iface.getName());
                entry.put("index", iface.getIndex());
                int mtu;
                try {
                    mtu = iface.getMTU();
                } catch (Throwable ignored) {
                    mtu = 0;
                }
                entry.put("mtu", mtu);
                JSONArray flags = new JSONArray();
                // isUp, and the checks on the broadcast line, are not guarded. A SocketException
                // there aborts the whole loop, and the output keeps only the entries completed
                // before it.
                if (iface.isUp()) flags.put("up");
                try {
                    if (iface.supportsMulticast()) flags.put("multicast");
                } catch (Throwable ignored) { }
                try {
                    if (iface.isPointToPoint()) flags.put("pointtopoint");
                } catch (Throwable ignored) { }
                try {
                    if (iface.isLoopback()) flags.put("loopback");
                } catch (Throwable ignored) { }
                // broadcast: up + not loopback + not point-to-point.
                if (iface.isUp() && !iface.isLoopback() && !iface.isPointToPoint()) flags.put("broadcast");
                entry.put("flags", flags);
                byte[] mac = iface.getHardwareAddress();
                if (mac != null && mac.length != 0) {
                    // Hex bytes joined with ':'.
                    entry.put("hardwareAddr", ArraysKt.joinToString(mac, ":", "", "", -1, "...", b -> formatHexByte(b)));
                }

                // Addresses in CIDR notation. Skip addresses without a literal form.
                JSONArray addrs = new JSONArray();
                List<InterfaceAddress> ias = iface.getInterfaceAddresses();
                for (InterfaceAddress ia : ias) {
                    InetAddress addr = ia.getAddress();
                    if (addr == null) continue;
                    String hostAddr = addr.getHostAddress();
                    if (hostAddr == null) continue;
                    // Strip IPv6 scope ID (e.g. "%wlan0")
                    int pct = hostAddr.indexOf('%');
                    // For example, "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
                    if (pct != -1) hostAddr = hostAddr.substring(0, pct);
                    addrs.put(hostAddr + "/" + RangesKt.coerceIn(ia.getNetworkPrefixLength(), 0, 128));
                }
                entry.put("addrs", addrs);
                out.put(entry);
            }
        } catch (Throwable t) {
            Log.w(TAG, "listInterfaces failed", t);
        }
        // One log line per refresh with the names of the skipped interfaces.
        if (!skipped.isEmpty()) {
            // Logged once per call, and only when at least one interface was skipped.
            Log.i(TAG, "filtered: " + String.join(", ", skipped));
        }
        return out.toString();
    }

    /**
     * Returns true when [name] starts with one of the skipped prefixes.
     */
    public final boolean shouldSkipInterface(String name) {
        for (String prefix : skipPrefixes) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}

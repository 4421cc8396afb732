/*
 * Robolectric tests, with the tun builder and tun fd shadowed, that check network handling through
 * the log lines the code writes. addNetwork registers fake networks in the shadow connectivity
 * manager with one DNS server each and chosen VPN and validated flags; installedDns runs
 * BridgeSetup.install and parses the DNS list it logs. The VPN service test feeds statuses
 * straight to the service's observer and network events to its callback, then counts rebuild and
 * rebind logs.
 */
package com.jaldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** JaldatoVpnService's rebuilds and rebinds, BridgeSetup's DNS choice and InterfaceLister's output. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DartSide.ShadowTunBuilder.class, DartSide.ShadowTunFd.class})
public class NetworkTest {
    private ShadowConnectivityManager connectivity;
    // Starts at 100 so added networks keep ids apart from the id 1 the callback test passes.
    private int nextNetwork = 100;

    @Before
    public void setUp() {
        Fresh.holder();
        TsBridgeHolder.INSTANCE.attachContext(RuntimeEnvironment.getApplication());
        ConnectivityManager cm = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity = shadowOf(cm);
        // Removes Robolectric's default networks, so the first DNS check sees none.
        connectivity.clearAllNetworks();
    }

    private void addNetwork(String dns, boolean vpn, boolean validated) throws Exception {
        Network network = ShadowNetwork.newInstance(nextNetwork++);
        // Every network reports as connected Wi-Fi; only the VPN transport and the validated
        // capability vary.
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (vpn) {
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        }
        if (validated) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        connectivity.setNetworkCapabilities(network, caps);
        LinkProperties properties = new LinkProperties();
        // Exactly one DNS server per network, so the chosen list names the network it came from.
        properties.addDnsServer(InetAddress.getByName(dns));
        connectivity.setLinkProperties(network, properties);
    }

    private static List<String> logs(String tag, String prefix) {
        // Keeps the messages of one tag that start with the prefix, in the order they were logged.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(m -> m.startsWith(prefix))
                .collect(Collectors.toList());
    }

    private static int rebinds() {
        // Only network change lines mentioning "rebinding" count, not the other outcomes of the
        // same event.
        return (int) logs("jaldato.vpn", "network change:").stream().filter(m -> m.contains("rebinding")).count();
    }

    private String installedDns() {
        // Clearing first makes get(0) this install's DNS line.
        ShadowLog.clear();
        BridgeSetup.INSTANCE.install(RuntimeEnvironment.getApplication(), "https://10.1.2.3", fd -> true);
        // The message reads "setting system DNS: <list>", so word 3 after splitting on spaces is
        // the comma-joined list, which contains no spaces.
        return logs("examplenet.tsbridge", "setting system DNS: ").get(0).split(" ")[3];
    }

    @Test
    public void bridgeSetupPrefersValidatedThenFirstUnvalidatedDns() throws Exception {
        // With no networks, install uses this fallback pair.
        assertEquals("223.5.5.5,1.1.1.1", installedDns());
        addNetwork("10.0.0.1", false, false);
        addNetwork("10.0.0.2", false, false);
        // Two unvalidated networks and no validated one: the first one added wins.
        assertEquals("10.0.0.1", installedDns());
        addNetwork("10.0.0.3", true, true);
        addNetwork("10.0.0.4", false, true);
        // The validated VPN network is skipped; the validated non-VPN one beats the earlier
        // unvalidated ones.
        assertEquals("10.0.0.4", installedDns());
        // A literal IP control host needs no lookup.
        assertEquals(1, logs("examplenet.tsbridge", "preloadControlDNS: controlURL host is a literal IP").size());
    }

    @Test
    public void interfaceListerSkipsTunnelsAndWritesCidr() throws Exception {
        // Tunnel interfaces are skipped by name; a Wi-Fi name is kept.
        assertTrue(InterfaceLister.INSTANCE.shouldSkipInterface("tun0"));
        assertTrue(InterfaceLister.INSTANCE.shouldSkipInterface("tailscale0"));
        assertFalse(InterfaceLister.INSTANCE.shouldSkipInterface("wlan0"));
        JSONArray all = new JSONArray(InterfaceLister.INSTANCE.listInterfacesJson());
        JSONObject lo = null;
        // Loopback is found by name; if the host had no "lo", lo stays null and the next assertion
        // throws.
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals("lo")) {
                lo = all.getJSONObject(i);
            }
        }
        assertTrue(lo.getJSONArray("flags").toString().contains("loopback"));
        // Addresses are written in CIDR form, loopback as /8; JSONArray.toString escapes the slash
        // as \/.
        assertTrue(lo.getJSONArray("addrs").toString().contains("\"127.0.0.1\\/8\""));
    }

    @Test
    public void vpnServiceRebuildsTheTunOnItsTriggersAndThrottlesRebinds() throws Exception {
        // Starts the service with a control URL and auth key; the tun shadows let its tunnel set
        // up.
        JaldatoVpnService service = Robolectric.buildService(JaldatoVpnService.class,
                new Intent(JaldatoVpnService.ACTION_START).putExtra("controlURL", "https://c").putExtra("authKey", "k"))
                .create().startCommand(0, 1).get();
        // The observer the service registers is private, so it is read by reflection and fed
        // statuses directly.
        TsBridgeHolder.Observer observer = ReflectionHelpers.getField(service, "observer");
        ShadowLog.clear();

        observer.onStatus("{\"ipv4\":\"100.64.0.9\"}");
        observer.onStatus("{\"ipv4\":\"100.64.0.10\"}");
        // Two statuses before the queued rebuild runs coalesce into one trigger.
        assertEquals(1, logs("jaldato.vpn", "tun rebuild: trigger coalesced").size());
        DartSide.Player.runFor(10);
        observer.onStatus("{\"ipv4\":\"100.64.0.9\"}");
        // An unchanged address alone needs no rebuild; adding a DNS suffix does.
        observer.onStatus("{\"ipv4\":\"100.64.0.9\",\"dnsSuffix\":\"mesh.example\"}");
        DartSide.Player.runFor(10);
        observer.onStatus("{\"exitNodeID\":\"n1\"}");
        // Setting an exit node and then clearing it yields a rebuild flagged exitNodeCleared.
        observer.onStatus("{\"exitNodeID\":\"\"}");
        DartSide.Player.runFor(10);
        List<String> rebuilds = logs("jaldato.vpn", "tun rebuild needed");
        // Three rebuilds in all, one per batch, each with its own flag.
        assertEquals(3, rebuilds.size());
        assertTrue(rebuilds.get(0).contains("ipChanged=true"));
        assertTrue(rebuilds.get(1).contains("suffixChanged=true"));
        assertTrue(rebuilds.get(2).contains("exitNodeCleared=true"));

        // An exit node change sent by intent is handed to handleSetExitNode, which logs the id.
        service.onStartCommand(new Intent(JaldatoVpnService.ACTION_SET_EXIT_NODE).putExtra("exitNodeID", "n2"), 0, 2);
        assertEquals(1, logs("jaldato.vpn", "handleSetExitNode: n2").size());

        // The network callback the service registered.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        // Advancing 500 ms first keeps the rebind throttle from holding back the first event.
        DartSide.Player.runFor(500);
        callback.onAvailable(ShadowNetwork.newInstance(1));
        callback.onLost(ShadowNetwork.newInstance(1));
        // Availability and loss inside one window give one rebind.
        assertEquals(1, rebinds());
        DartSide.Player.runFor(500);
        callback.onLost(ShadowNetwork.newInstance(1));
        // After another 500 ms the next loss rebinds again, making two.
        assertEquals(2, rebinds());
    }
}

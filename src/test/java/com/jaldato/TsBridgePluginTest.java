/*
 * Robolectric tests that drive the app's method and event channels the way the Dart side would,
 * through a DartSide.Player built around a freshly set-up MainActivity. setUp starts listening for
 * events, calls down, waits, and then clears the collected events, so each test starts from a
 * stopped core with an empty event list. Replies are compared as whole strings of the form
 * "success <json>", "error <code>: <message>" or "notImplemented", and status events are compared
 * only by their state field. Most calls are answered by MockTsCore, and the first test checks that
 * it is the core in use. Events arrive asynchronously, so tests wait fixed times with waitMs
 * before reading them.
 */
package com.jaldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** The method-channel jobs, driven as the Dart side drives them through MainActivity's plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DartSide.ShadowTunBuilder.class, DartSide.ShadowTunFd.class})
public class TsBridgePluginTest {
    // Core calls that need a real tailnet are expected to return this: a success envelope whose
    // JSON carries ok:false, not a channel error.
    private static final String MOCK_FAILURE = "success {\"ok\":false,\"error\":\"mock: no real tailnet\"}";
    // With useSystemTun set to false, up takes the direct path, which asks for no VPN consent and
    // starts no service (upDirectGoesStartingThenRunning checks the latter).
    private static final String UP_DIRECT =
            "{\"controlURL\":\"https://login.example.com\",\"authKey\":\"k\",\"hostname\":\"phone\",\"useSystemTun\":false}";

    private DartSide.Player dart;

    @Before
    public void setUp() throws Exception {
        Fresh.holder();
        // setup() takes the activity through create, start and resume, so the stub FlutterActivity
        // has created its engine and called configureFlutterEngine before the Player sends
        // anything.
        dart = new DartSide.Player(Robolectric.buildActivity(MainActivity.class).setup());
        dart.listen();
        // The down, the wait and the clear leave the core stopped and drop every event this
        // caused, so a test counts only the events its own calls produce.
        dart.call("down", null);
        dart.waitMs(700);
        dart.events.clear();
    }

    private String state(String status) throws Exception {
        // Only the state field is compared, so other fields in a status may change without
        // breaking these tests.
        return new org.json.JSONObject(status).getString("state");
    }

    // The method name is the assertion message, so when a loop over many methods fails, the report
    // says which method it was.
    private void assertReplies(String expected, String... methods) throws Exception {
        for (String method : methods) {
            assertEquals(method, expected, dart.call(method, null));
        }
    }

    @Test
    public void nodeStateIsAnsweredByTheMockCore() throws Exception {
        assertTrue(TsBridgeHolder.INSTANCE.getCore() instanceof MockTsCore);
        assertEquals("success tsbridge-android/0.0.1-mock", dart.call("version", null));
        // substring(8) removes the eight characters "success " and leaves the bare status JSON.
        assertEquals("Stopped", state(dart.call("status", null).substring(8)));
        assertEquals("success {}", dart.call("selfStatus", null));
        // Even with afterSeq 5, the mock core returns an empty log list.
        assertEquals("success []", dart.call("logs", "{\"afterSeq\":5}"));
        assertEquals("success []", dart.call("peers", null));
        assertEquals("success {\"ipv4\":\"\",\"ipv6\":\"\"}", dart.call("cachedIPsJSON", null));
    }

    @Test
    public void upDirectGoesStartingThenRunning() throws Exception {
        // up replies success null straight away; the state changes follow later as events, which
        // is why the test waits.
        assertEquals("success null", dart.call("up", UP_DIRECT));
        dart.waitMs(700);
        // The count must be exactly two, Starting and then Running; an extra or repeated state
        // event fails here.
        assertEquals(2, dart.events.size());
        assertEquals("Starting", state(dart.events.get(0)));
        assertEquals("Running", state(dart.events.get(1)));
        assertTrue(shadowOf(dart.activity.get().getApplication()).getNextStartedService() == null);
    }

    @Test
    public void upRules() throws Exception {
        // A controlURL of a single space is rejected as missing, so a whitespace-only value counts
        // as empty.
        assertEquals("error bad_args: controlURL is required", dart.call("up", "{\"controlURL\":\" \"}"));
        dart.call("up", "{\"controlURL\":\"https://c\",\"useSystemTun\":false}");
        dart.waitMs(700);
        // Without an authKey, the last event must be NeedsLogin instead of Running.
        assertEquals("NeedsLogin", state(dart.events.get(dart.events.size() - 1)));
    }

    @Test
    public void upThroughTheVpnAsksConsentThenStartsTheService() throws Exception {
        // A non-null prepare result means consent has not been granted, so up has to launch that
        // intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        MainActivity activity = dart.activity.get();
        String up = "{\"controlURL\":\"https://c\",\"authKey\":\"k\",\"hostname\":\"phone\"}";

        // post sends the call without blocking for the answer, because no reply comes until the
        // consent result is delivered; await reads the reply later.
        String[] reply = dart.post(DartSide.METHODS, "up", up);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.net.vpn.PREPARE", consent.intent.getAction());
        // The consent activity's own request code is passed back, so the result reaches the
        // launcher that the plugin registered.
        activity.onActivityResult(consent.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("error vpn_permission: user denied VpnService consent", dart.await(reply));

        // A second up launches a new consent request; the earlier one was already taken from the
        // shadow's queue.
        reply = dart.post(DartSide.METHODS, "up", up);
        consent = shadowOf(activity).getNextStartedActivityForResult();
        activity.onActivityResult(consent.requestCode, Activity.RESULT_OK, null);
        assertEquals("success null", dart.await(reply));
        // Consent was granted, so up started the VPN service, and it is the first service the
        // Player tracks.
        JaldatoVpnService service = (JaldatoVpnService) dart.services.get(0).get();
        dart.waitMs(700);
        assertEquals("Running", state(dart.events.get(dart.events.size() - 1)));
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's foreground notification, with id 4712, shows the same Running state as the
        // last event.
        assertEquals("Running", shadowOf(shadowOf(nm).getNotification(4712)).getContentText().toString());

        // Down also stops the VPN service this plugin started.
        assertEquals("success null", dart.call("down", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void downEmitsStopped() throws Exception {
        dart.call("up", UP_DIRECT);
        dart.waitMs(700);
        dart.events.clear();
        assertEquals("success null", dart.call("down", null));
        // Stopped arrives as an event after down's reply, so a shorter wait is still needed before
        // the last event is read.
        dart.waitMs(200);
        assertEquals("Stopped", state(dart.events.get(dart.events.size() - 1)));
    }

    @Test
    public void eventsStopAfterCancel() throws Exception {
        // Cancelling before up means that none of the Starting or Running events reach the Player.
        assertEquals("success null", dart.cancel());
        dart.call("up", UP_DIRECT);
        dart.waitMs(700);
        assertTrue(dart.events.isEmpty());
    }

    @Test
    public void peersAreReachedThroughTheCore() throws Exception {
        assertReplies(MOCK_FAILURE, "ping", "wakePeer");
    }

    @Test
    public void exitNodeAndRoutes() throws Exception {
        assertReplies(MOCK_FAILURE, "setExitNode", "setAdvertiseExitNode", "setAdvertiseRoutes", "setAcceptRoutes");
        // Clearing route preferences succeeds even on the mock core.
        assertEquals("success {\"ok\":true}", dart.call("clearRoutePrefs", null));
        // The core refused the exit node, so the VPN service is not told.
        assertNull(shadowOf(dart.activity.get().getApplication()).peekNextStartedService());
    }

    @Test
    public void forwards() throws Exception {
        assertReplies(MOCK_FAILURE, "openPortForward", "openIngressForward");
        assertReplies("success {\"ok\":true}", "closePortForward", "closeIngressForward");
        assertEquals("success {\"byTarget\":{},\"withToken\":[]}", dart.call("activeForwards", null));
    }

    @Test
    public void meshServices() throws Exception {
        String running = "success {\"ok\":true,\"running\":false}";
        assertReplies(running, "enableMeshFS", "setMeshFSWritable", "meshFSStatus", "enableMeshMsg",
                "enableMeshExec", "meshExecStatus");
        assertReplies(MOCK_FAILURE, "meshMsgSend", "meshExecOpen", "meshExecOpenV2", "meshExecTerminate");
        assertEquals("success []", dart.call("meshMsgDrain", null));
        // Reading any session on the mock core reports end of stream straight away.
        assertEquals("success {\"eof\":true}", dart.call("meshExecRead", "{\"sessionID\":3}"));
        assertReplies("success {\"ok\":true}", "meshExecWrite", "meshExecResize", "meshExecClose");
    }

    @Test
    public void filesAndProxies() throws Exception {
        assertReplies(MOCK_FAILURE, "sftpList", "sftpStat", "sftpMkdir", "sftpDelete", "sftpRename",
                "sftpDownload", "sftpUpload", "sftpCancel", "taildropSend", "taildropAccept", "taildropDelete",
                "startProxy", "nativeHTTP", "logout");
        assertReplies("success []", "taildropTargets", "taildropIncoming");
        assertReplies("success {\"ok\":true,\"running\":false}", "stopProxy", "proxyStatus");
        // The proxy request is accepted but reported as neither applied nor available on this
        // device.
        assertEquals("success {\"ok\":true,\"applied\":false,\"available\":false}",
                dart.call("setSystemProxy", "{\"enable\":true,\"proxyUrl\":\"socks5://127.0.0.1:1080\"}"));
    }

    @Test
    public void deskHostingOnAndOff() throws Exception {
        // Desk hosting is reported as unsupported, yet turning it off afterwards still sends a
        // stop request.
        assertEquals("success {\"ok\":true,\"running\":false,\"supported\":false}",
                dart.call("enableDeskStream", "{\"enable\":true}"));
        assertEquals("success {\"running\":false,\"viewers\":[],\"lastError\":null}", dart.call("deskHostStatus", null));
        dart.call("enableDeskStream", "{\"enable\":false}");
        // The short wait lets the stop intent reach the host service before its intent action is
        // checked.
        dart.waitMs(10);
        assertEquals(DeskStreamHostService.ACTION_STOP, dart.services.get(0).getIntent().getAction());
    }

    @Test
    public void deskViewing() throws Exception {
        assertReplies(MOCK_FAILURE, "deskStreamConnect", "deskStreamStats", "deskStreamSendInput", "deskStreamKick",
                "deskStreamCursor", "deskStreamSetViewOnly", "deskStreamClipboard", "deskFileSend", "deskFileCancel",
                "deskDragStage", "deskDragOut");
        assertReplies("success {\"ok\":true,\"running\":false,\"supported\":false}", "deskStreamStatus");
        assertReplies("success {\"ok\":true,\"running\":false,\"viewers\":[]}", "deskStreamViewers");
        assertReplies("success {\"text\":\"\"}", "deskStreamClipboardPoll");
        assertReplies("success {\"ok\":true}", "deskStreamClose");
        assertReplies("success {\"rows\":[]}", "deskFileTransfersPoll");
    }

    @Test
    public void deviceFacts() throws Exception {
        assertEquals("success android", dart.call("platformHint", null));
        // Robolectric's emulated device reports its name as robolectric.
        assertEquals("success robolectric", dart.call("deviceName", null));
        assertTrue(dart.call("deviceId", null).startsWith("success "));
    }

    @Test
    public void lifecycle() throws Exception {
        // An unknown method name gets the notImplemented reply.
        assertEquals("notImplemented", dart.call("frobnicate", null));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        String[] pending = dart.post(DartSide.METHODS, "up", "{\"controlURL\":\"https://c\"}");
        // Destroying the activity makes the stub FlutterActivity call cleanUpFlutterEngine; the
        // consent still pending then fails with plugin_disposed.
        dart.activity.pause().stop().destroy();
        assertEquals("error plugin_disposed: VPN authorization was cancelled by Flutter engine teardown", dart.await(pending));
        // Once torn down, even a simple call is refused instead of reaching the core.
        assertEquals("error plugin_disposed: Flutter bridge is no longer active", dart.call("version", null));
        // A result after cleanup reaches no plugin.
        dart.activity.get().onActivityResult(29953, Activity.RESULT_OK, null);
        assertNull(shadowOf(dart.activity.get().getApplication()).peekNextStartedService());
    }
}

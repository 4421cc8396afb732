package com.jaldato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Plays the Dart side of the app, since the Flutter engine and the Dart app are not available
 * here: builds MainActivity on the Flutter stand-in, listens on the event channel and sends the
 * calls of a file (-Dcalls=FILE), one a line: `method {"arg": value}` or `wait MS`. Services the
 * plugin starts are created and handed their intents, and the consent it asks for is given, as
 * Android and the user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DartSide.ShadowTunBuilder.class, DartSide.ShadowTunFd.class})
public final class DartSide {
    static final String METHODS = "jaldato/tsbridge";
    static final String EVENTS = "jaldato/tsbridge/events";

    @Test
    public void playCallsFile() throws Exception {
        Player player = new Player(Robolectric.buildActivity(MainActivity.class).setup());
        player.listen();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("wait")) {
                player.waitMs(Long.parseLong(parts[1]));
            } else {
                System.out.println(parts[0] + " -> " + player.call(parts[0], parts.length > 1 ? parts[1] : null));
            }
            player.flush();
        }
    }

    /** The Dart end of the engine's messenger, for the example and the tests. */
    public static final class Player {
        public final ActivityController<MainActivity> activity;
        public final List<String> events = new ArrayList<>();
        public final List<ServiceController<?>> services = new ArrayList<>();
        private final DartExecutor dart;
        private int printed;

        public Player(ActivityController<MainActivity> activity) {
            this.activity = activity;
            dart = activity.get().getFlutterEngine().getDartExecutor();
            dart.setDartMessageHandler(EVENTS, (message, reply) -> events.add(String.valueOf(envelope(message).opt(0))));
        }

        public void listen() throws JSONException {
            await(post(EVENTS, "listen", null));
        }

        public String cancel() throws JSONException {
            return await(post(EVENTS, "cancel", null));
        }

        /** One method call; the main looper runs until the reply comes. */
        public String call(String method, String argsJson) throws JSONException {
            return await(post(METHODS, method, argsJson));
        }

        /** Sends a call and returns the slot its reply will fill. */
        public String[] post(String channel, String method, String argsJson) throws JSONException {
            String[] reply = new String[1];
            MethodCall call = new MethodCall(method, argsJson == null ? null : new JSONObject(argsJson));
            dart.handleMessageFromDart(channel, JSONMethodCodec.INSTANCE.encodeMethodCall(call),
                    r -> reply[0] = r == null ? "notImplemented" : decode(r));
            return reply;
        }

        /** Runs the main looper, and starts the services the app asks for, until the reply comes. */
        public String await(String[] reply) {
            long deadline = System.currentTimeMillis() + 10_000;
            while (reply[0] == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                // A consent the app asks for is given, as the user would.
                ShadowActivity.IntentForResult prompt = shadowOf(activity.get()).getNextStartedActivityForResult();
                if (prompt != null) {
                    System.out.println("consent allowed");
                    activity.get().onActivityResult(prompt.requestCode, Activity.RESULT_OK, null);
                }
                Thread.yield();
            }
            startServices();
            return reply[0] == null ? "no reply" : reply[0];
        }

        /** Lets ms of the clock pass and starts the services the app asks for meanwhile. */
        public void waitMs(long ms) {
            runFor(ms);
            startServices();
        }

        /** Lets ms of the clock pass, in 10 ms steps after each of which every looper runs what is due. */
        public static void runFor(long ms) {
            for (long step = 0; step < ms; step += 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - step)));
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
            }
        }

        /** Prints the events and service lines that came since the last flush. */
        public void flush() {
            for (; printed < events.size(); printed++) {
                System.out.println("event " + events.get(printed));
            }
        }

        /** Creates each service the app started and hands it the intent, as the system would. */
        private void startServices() {
            ShadowApplication app = shadowOf(activity.get().getApplication());
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                ServiceController<?> service = find(intent);
                service.withIntent(intent).startCommand(0, services.size());
                System.out.println("service " + intent.getComponent().getShortClassName() + " " + intent.getAction());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        private ServiceController<?> find(Intent intent) {
            for (ServiceController<?> service : services) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                    return service;
                }
            }
            ServiceController<?> created = intent.getComponent().getClassName().equals(JaldatoVpnService.class.getName())
                    ? Robolectric.buildService(JaldatoVpnService.class, intent).create()
                    : Robolectric.buildService(DeskStreamHostService.class, intent).create();
            services.add(created);
            return created;
        }

        /** A reply or event envelope: [value] is a success, [code, message, details] an error. */
        static String decode(ByteBuffer message) {
            JSONArray array = envelope(message);
            return array.length() == 1 ? "success " + array.opt(0) : "error " + array.opt(0) + ": " + array.opt(1);
        }

        static JSONArray envelope(ByteBuffer message) {
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            try {
                return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IllegalStateException("not an envelope", e);
            }
        }
    }

    /** The system's TUN: VpnService.Builder parses addresses with Android's libcore; establish gives a file's descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Hands the TUN's descriptor number over as the core would take it. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }
}

/*
 * Robolectric tests following desk hosting from the consent notification through the projection
 * prompt to the host service and the capturer, plus the argument checks of desk viewing's
 * DeskStreamSink. setUp resets process-wide state, attaches the fresh application and keeps the
 * notification manager's shadow, from which tests read the consent notification under id 4713.
 * Robolectric's start queues are consumed as read, so a null from them means nothing new was
 * started since the previous read.
 */
package com.jaldato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

/** Desk hosting from consent to capture, and desk viewing's sink. */
@RunWith(RobolectricTestRunner.class)
public class DeskTest {
    private Application app;
    /**
     * Lets tests fetch posted notifications by id.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // Also clears the consent pending flag and capturer registration, so an earlier test's
        // state does not carry over.
        Fresh.holder();
        app = RuntimeEnvironment.getApplication();
        TsBridgeHolder.INSTANCE.attachContext(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The screen-capture grant as the system hands it back. */
    private static Intent grant() {
        // The grant's binder goes under the extra key the projection manager reads, so both the
        // host service and getMediaProjection receive a grant-shaped result.
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        return new Intent().putExtras(extras);
    }

    private void inForeground() {
        // Lists this process as foreground, so code asking ActivityManager for this process's
        // importance sees IMPORTANCE_FOREGROUND.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.pid = android.os.Process.myPid();
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(own));
    }

    private String consentText() {
        // getNotification returns null when no consent notification is posted, so this throws in
        // that case; the expiry checks use getNotification directly instead.
        return shadowOf(notifications.getNotification(4713)).getContentText().toString();
    }

    @Test
    public void hostAttentionRaisesConsentUntilAnsweredOrExpired() {
        inForeground();
        // The host name from the push JSON goes into the notification text.
        DeskConsentController.INSTANCE.onHostAttention("{\"name\":\"laptop\"}");
        // Lets the work queued by the raise run before anything is asserted.
        DartSide.Player.runFor(10);
        assertEquals("laptop wants to view this screen. Tap to allow.", consentText());
        // The controller creates the channel with IMPORTANCE_HIGH, matching the prompt's high
        // priority.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotificationChannel("jaldato.desk.consent").getImportance());
        // The first raise also starts DeskProjectionActivity, the consent dialog.
        assertEquals(DeskProjectionActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A repeated raise keeps one dialog; the name stays when the push carries none.
        DeskConsentController.INSTANCE.onHostAttention("not json");
        DartSide.Player.runFor(10);
        // The queue was emptied by the previous read, so null means this repeated raise started no
        // second dialog.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("laptop wants to view this screen. Tap to allow.", consentText());

        // Dismissal keeps the notification and lets the next raise open the dialog again.
        DeskConsentController.INSTANCE.onConsentDismissed();
        DeskConsentController.INSTANCE.onHostAttention("{}");
        DartSide.Player.runFor(10);
        assertTrue(shadowOf(app).getNextStartedActivity() != null);

        // Sixty seconds after the last raise the consent expires and its notification is removed.
        DartSide.Player.runFor(60_000);
        assertNull(notifications.getNotification(4713));

        DeskConsentController.INSTANCE.onHostAttention("{}");
        DartSide.Player.runFor(10);
        // After expiry no name is remembered, so an empty push falls back to "A peer".
        assertEquals("A peer wants to view this screen. Tap to allow.", consentText());
        // cancelAll also removes a consent notification that is still pending.
        DeskConsentController.INSTANCE.cancelAll();
        DartSide.Player.runFor(10);
        assertNull(notifications.getNotification(4713));
    }

    @Test
    public void grantedConsentStartsTheHostServiceAndDismissalDoesNot() {
        // setup runs the lifecycle, during which the activity asks for screen capture through
        // startActivityForResult.
        ActivityController<DeskProjectionActivity> controller = Robolectric.buildActivity(DeskProjectionActivity.class).setup();
        ShadowActivity.IntentForResult prompt = shadowOf(controller.get()).getNextStartedActivityForResult();
        // A RESULT_OK answer with a grant makes the activity start the host service with
        // ACTION_START and the result code, then finish.
        shadowOf(controller.get()).receiveResult(prompt.intent, Activity.RESULT_OK, grant());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DeskStreamHostService.ACTION_START, start.getAction());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("resultCode", 0));
        assertTrue(controller.get().isFinishing());

        controller = Robolectric.buildActivity(DeskProjectionActivity.class).setup();
        prompt = shadowOf(controller.get()).getNextStartedActivityForResult();
        // A cancelled prompt starts no service, but the activity still finishes.
        shadowOf(controller.get()).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void hostServiceKeepsTheCoreRefusalAndStops() throws Exception {
        // Starts the service with ACTION_START, the result code and the grant as startId 1.
        ServiceController<DeskStreamHostService> controller = Robolectric.buildService(DeskStreamHostService.class,
                new Intent(DeskStreamHostService.ACTION_START).putExtra("resultCode", Activity.RESULT_OK)
                        .putExtra("resultData", grant())).create().startCommand(0, 1);
        // statusJSON sits on the companion, so the status stays readable after the service stopped
        // itself.
        JSONObject status = new JSONObject(DeskStreamHostService.Companion.statusJSON());
        assertFalse(status.getBoolean("running"));
        // Without the real native library the core refuses hosting, and the service keeps that
        // message as lastError.
        assertEquals("Android screen hosting requires the real tsbridge native library", status.getString("lastError"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // A viewer snapshot is a JSON array; it shows up under "viewers" in the status even with
        // the service stopped.
        DeskStreamHostService.Companion.onViewerSnapshot("[{\"name\":\"laptop\"}]");
        assertEquals("laptop", new JSONObject(DeskStreamHostService.Companion.statusJSON())
                .getJSONArray("viewers").getJSONObject(0).getString("name"));

        // With a capturer marked registered, ACTION_STOP must clear the mark.
        DeskStreamHostService.Companion.setCapturerRegistered(true);
        controller.withIntent(new Intent(DeskStreamHostService.ACTION_STOP)).startCommand(0, 2);
        assertFalse(DeskStreamHostService.Companion.getCapturerRegistered());
    }

    @Test
    public void capturerChecksItsRequests() throws Exception {
        MediaProjectionManager manager = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, grant());
        // Both callbacks answer null; the capturer is built but not started.
        AndroidDeskCapturer capturer = new AndroidDeskCapturer(app, projection, reason -> null, (frame, meta) -> null);
        // A display other than the default is unsupported, an unknown codec name is an illegal
        // argument, hevc and turning off cursor compositing are unsupported, and rate or keyframe
        // requests before start are illegal in that state.
        assertThrows(UnsupportedOperationException.class, () -> capturer.start("{\"DisplayID\":1}"));
        assertThrows(IllegalArgumentException.class, () -> capturer.start("{\"Codec\":\"vp8\"}"));
        assertThrows(UnsupportedOperationException.class, () -> capturer.setCodec("hevc"));
        assertThrows(UnsupportedOperationException.class, () -> capturer.setCompositeCursor(false));
        assertThrows(IllegalStateException.class, () -> capturer.setFrameRate(30));
        assertThrows(IllegalStateException.class, capturer::requestKeyframe);
        // The display list is JSON that marks one display as primary.
        assertTrue(capturer.listDisplays().contains("\"primary\":true"));
        capturer.release();
        // After release every call, even listing displays, throws IllegalStateException.
        assertThrows(IllegalStateException.class, capturer::listDisplays);
    }

    @Test
    public void sinkChecksGeometryAndCodecAndDropsWhatItCannotDecode() throws Exception {
        DeskStreamSink sink = new DeskStreamSink();
        // A null spec reads as 0x0 geometry and is refused first.
        assertEquals("unsupported geometry: 0x0", assertThrows(Exception.class, () -> sink.start(null)).getMessage());
        // Valid geometry passes, then the codec is checked.
        assertEquals("unsupported codec: vp9",
                assertThrows(Exception.class, () -> sink.start("{\"width\":640,\"height\":360,\"codec\":\"vp9\"}")).getMessage());
        String spec = "{\"width\":640,\"height\":360,\"codec\":\"H.264\"}";
        // A valid spec still fails while no texture registry is set.
        assertTrue(assertThrows(Exception.class, () -> sink.start(spec)).getMessage().startsWith("texture registry not wired"));
        // Before a successful start, every frame, empty or not, is refused with false.
        assertFalse(sink.submitFrame(1, new byte[0], null));
        assertFalse(sink.submitFrame(1, new byte[] {0, 0, 0, 1, 0x65}, "{\"t\":1}"));

        // The Flutter engine's renderer serves as the texture registry.
        sink.setTextureRegistry(new FlutterEngine(app).getRenderer());
        String started = sink.start(spec);
        // Starting again with the same spec returns the same result as the first start.
        assertEquals(started, sink.start(spec));
        // No input buffer has come from the decoder yet, so the frame is dropped.
        assertFalse(sink.submitFrame(1, new byte[] {0, 0, 0, 1, 0x65}, "{\"t\":1}"));
        // Stops the sink and lets the decoder go.
        sink.stop();
    }
}

package com.jaldato;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Native-side screen-capture consent state. Owns:
 *
 *   - the {@link android.app.NotificationChannel} used for the fallback
 *     consent-prompt notification,
 *   - the 60 s timer that clears a prompt the user doesn't answer,
 *   - the {@link #cancelAll()} entry point.
 *
 * Thread model:
 *   All public entry points are safe to call from any thread; the actual
 *   work (notification post / cancel, dialog launch, timer set) is
 *   re-dispatched onto the main looper before any UI is touched.
 */
public final class DeskConsentController {

    /**
     * TAG and CHANNEL_ID share one string; changing either leaves the other as it is.
     */
    private static final String TAG = "jaldato.desk.consent";

    /** Notification channel id. */
    static final String CHANNEL_ID = "jaldato.desk.consent";

    /** Fixed notification id — there is at most one pending consent at a time. */
    private static final int NOTIFICATION_ID = 4713;

    /** Auto-clear timeout for a consent prompt the user doesn't answer. */
    private static final long EXPIRE_MILLIS = 60_000L;

    /** Set while a consent prompt is raised, so a repeated raise does not launch another dialog. */
    private static volatile boolean pending;

    public static final DeskConsentController INSTANCE = new DeskConsentController();

    /**
     * All state changes go through this main-looper handler. peerName is not volatile and is
     * written only from posted runnables or main-looper callers.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks(expireRunnable) cancels any earlier
     * scheduled expiry. A new lambda per call would not match and would leave stale timers.
     */
    private static final Runnable expireRunnable =
            () -> INSTANCE.clearPending("consent request expired unanswered");

    /**
     * Peer name from the most recent host attention event that carried one.
     * Reset to empty string on every clearPending().
     */
    private static String peerName = "";

    private DeskConsentController() {}

    public final void onConsentGranted() {
        main.post(() -> {
            Log.i(TAG, "screen capture consent granted");
            clearPending("consent granted");
        });
    }

    /**
     * Dismissal clears pending so the next raise can launch the dialog again. It keeps the
     * notification and peer name, and restarts the 60 s timer, so the notification stays until
     * expiry or another clear.
     */
    public final void onConsentDismissed() {
        main.post(() -> {
            Log.i(TAG, "screen capture consent dismissed");
            pending = false;
            main.removeCallbacks(expireRunnable);
            main.postDelayed(expireRunnable, EXPIRE_MILLIS);
        });
    }

    /**
     * Parsing runs on the caller's thread. Malformed or non-object JSON yields an empty peer name.
     */
    public final void onHostAttention(String jsonString) {
        String peer;
        try {
            JSONObject obj = new JSONObject(jsonString);
            String name = obj.optString("name");
            peer = name == null ? "" : name;
        } catch (Throwable t) {
            peer = "";
        }
        // The local shadows the static field. The lambda captures this value, not the field.
        final String peerName = peer;
        main.post(() -> raise(peerName));
    }

    /**
     * Public entry point to clear any pending consent notification + peer name.
     *
     * Idempotent — calling on an already-cleared state is a no-op aside
     * from a {@link Handler#removeCallbacks(Runnable)}.
     *
     * Thread model: re-dispatches onto the main looper so the
     * notification cancel + state mutation happen on a known thread regardless
     * of caller.
     */
    public final void cancelAll() {
        main.post(() -> clearPending("consent cancelled"));
    }

    /**
     * Single path for "consent has been resolved". Clears the
     * pending flag, drops the notification, and cancels the timer.
     *
     * Threading: call from the main looper. All three callers already do.
     */
    private void clearPending(String reason) {
        // Read before clearing so the log line appears only when a prompt was actually
        // outstanding.
        boolean wasPending = pending;
        pending = false;
        peerName = "";
        main.removeCallbacks(expireRunnable);
        // Without a context no notification can be cancelled, but the state above is still reset.
        Context ctx = TsBridgeHolder.INSTANCE.peekContext();
        if (ctx != null) {
            Object service = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager nm = service instanceof NotificationManager ? (NotificationManager) service : null;
            if (nm != null) {
                nm.cancel(NOTIFICATION_ID);
            }
        }
        if (wasPending) {
            Log.i(TAG, "pending consent cleared: " + reason);
        }
    }

    private void ensureChannel(Context ctx) {
        // Notification channels exist only from API 26. Below that, no channel is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Setup runs only when the channel is missing, so an existing channel is left as it is.
        if (NotificationApi.findConsentChannel(nm) != null) return;
        NotificationChannel channel = NotificationApi.newConsentChannel(
                ctx.getString(R.string.desk_consent_channel_name));
        channel.setDescription(ctx.getString(R.string.desk_consent_channel_description));
        nm.createNotificationChannel(channel);
    }

    /**
     * Raises the consent prompt.
     *
     * Strategy:
     *   * Always post the fallback notification first and restart the
     *     auto-clear timer, which disposes of it on expiry.
     *   * If the app is currently in the foreground, ALSO start
     *     {@link DeskProjectionActivity} directly so the user sees the
     *     in-app dialog without having to tap the notification.
     *   * Otherwise, or if the launch fails, the notification is left
     *     for the user to tap.
     */
    private void raise(String peerNameIn) {
        // Skip raise when the capturer is already registered.
        if (DeskStreamHostService.Companion.getCapturerRegistered()) {
            // Returns before touching pending, peerName, the notification or the timer.
            return;
        }
        // Keep the previous peer name when this event carries none.
        if (!StringsKt.isBlank(peerNameIn)) peerName = peerNameIn;
        Context ctx = TsBridgeHolder.INSTANCE.peekContext();
        // With no context nothing is posted and pending stays unchanged, so a later raise can
        // still launch the dialog.
        if (ctx == null) return;
        ensureChannel(ctx);
        // The notification and timer are refreshed before the pending check. Every repeated raise
        // re-posts the text and extends the window to a full 60 s from that raise.
        postNotification(ctx);
        main.removeCallbacks(expireRunnable);
        main.postDelayed(expireRunnable, EXPIRE_MILLIS);

        if (pending) {
            // Already in flight — avoid stacking dialogs. The
            // notification was already updated above.
            return;
        }
        // Set before the launch attempt and kept even if the launch fails or the app is in the
        // background. Later raises then only refresh the notification until the prompt is granted,
        // cancelled, dismissed or expires.
        pending = true;

        if (isAppForeground(ctx)) {
            try {
                Intent launch = new Intent(ctx, DeskProjectionActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                ctx.startActivity(launch);
                // A successful launch returns without logging. The notification posted above stays
                // up as well.
                return;
            } catch (Throwable t) {
                Log.w(TAG, "direct consent activity launch failed", t);
                // Fall through to the fallback notification — the user
                // can always tap it.
            }
        }

        Log.i(TAG, "consent prompt raised as notification (foreground=false or launch blocked)");
    }

    private void postNotification(Context ctx) {
        Object service = ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager nm = service instanceof NotificationManager ? (NotificationManager) service : null;
        if (nm == null) return;
        Intent launch = new Intent(ctx, DeskProjectionActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // A fixed request code with FLAG_UPDATE_CURRENT means repeated posts reuse one
        // PendingIntent rather than creating new ones.
        PendingIntent pi = PendingIntent.getActivity(
                ctx,
                30,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // The peer name is interpolated when known, otherwise the generic text is used.
        String text;
        if (StringsKt.isBlank(peerName)) {
            text = ctx.getString(R.string.desk_consent_notification_text_unknown);
        } else {
            text = ctx.getString(R.string.desk_consent_notification_text, peerName);
        }
        Notification.Builder builder = new Notification.Builder(ctx, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(ctx.getString(R.string.desk_consent_notification_title));
        builder.setContentText(text);
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.bigText(text);
        builder.setStyle(style);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_REMINDER);
        builder.setContentIntent(pi);
        Notification notification = builder.build();
        // Posting under the fixed id replaces the previous consent notification instead of adding
        // another.
        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Only IMPORTANCE_FOREGROUND counts, so a process of lower importance takes the
     * notification-only path. Returns false when the service, the process list or this process's
     * entry is unavailable.
     */
    private boolean isAppForeground(Context ctx) {
        Object service = ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager am = service instanceof ActivityManager ? (ActivityManager) service : null;
        if (am == null) return false;
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        ActivityManager.RunningAppProcessInfo own = null;
        for (ActivityManager.RunningAppProcessInfo info : procs) {
            if (info.pid == pid) {
                own = info;
                break;
            }
        }
        return own != null
                && own.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}

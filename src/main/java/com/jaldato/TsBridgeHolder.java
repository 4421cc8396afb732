package com.jaldato;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import app.functional.UnaryFn;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide holder for the lazily loaded TsCore. It fans status JSON out to one sink plus any
 * observers, with throttling.
 */
public final class TsBridgeHolder {
    private TsBridgeHolder() {
    }

    public static final TsBridgeHolder INSTANCE = new TsBridgeHolder();

    private static final String TAG = "jaldato.tsbridge";

    private static UnaryFn sink;

    /** Deliver at most 10×/sec; bursty callbacks coalesce. */
    private static final long emitThrottleMs = 100L;

    /**
     * Zero means nothing has been delivered yet, so the first status is never throttled.
     */
    private static long emitLastDeliverMs = 0L;

    /**
     * Holds only the newest pending status. Older pending ones are dropped.
     */
    private static String emitLatest;

    /**
     * True while a drainPending is posted. Statuses arriving meanwhile only overwrite emitLatest.
     */
    private static boolean emitScheduled = false;

    /**
     * Copy-on-write lets deliverNow iterate while observers are added or removed concurrently.
     */
    private static final CopyOnWriteArrayList<Observer> observers;

    private static Context appContext;

    private static final String STATE_SUBDIR = "jaldato";

    // Lazy-init the core on first getCore(). attachContext() must have been
    // called by then so getStateDir() resolves to a per-app directory.
    private static final Lazy<TsCore> coreDelegate;

    private static UnaryFn cursorSink;

    private static UnaryFn attentionSink;

    private static UnaryFn deskViewersSink;

    private static final Handler emitHandler;

    static {
        coreDelegate = LazyKt.lazy(() -> createCore());
        observers = new CopyOnWriteArrayList<>();
        // A dedicated thread keeps delayed drains off the main looper. It is never quit.
        HandlerThread emitThread = new HandlerThread("jaldato-emit-throttle");
        emitThread.start();
        emitHandler = new Handler(emitThread.getLooper());
    }

    private static TsCore createCore() {
        // Requires attachContext first. getStateDir runs twice here, and each call may create the
        // directory.
        TsCore core = TsCore.Loader.INSTANCE.load(INSTANCE.getStateDir());
        Log.i(TAG, "loaded " + core.getClass().getSimpleName() + " stateDir=" + INSTANCE.getStateDir());
        // Core callbacks go through deliver and are throttled. emitStopped and emitError bypass
        // that.
        core.setListener(s -> {
            INSTANCE.deliver((String) s);
            return Unit.INSTANCE;
        });
        return core;
    }

    /**
     * Only the first context is kept, as its application context. Later calls are ignored.
     */
    public final synchronized void attachContext(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }


    public final void addObserver(Observer observer) {
        observers.add(observer);
        // Gets the current status immediately. This may be the call that creates the core.
        observer.onStatus(getCore().status());
    }


    public final void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Sink for desk-stream host cursor hints. Pass null to clear.
     */
    public final synchronized void setCursorSink(UnaryFn fn) {
        cursorSink = fn;
    }


    /**
     * Sink for viewers-on-this-host pushes.
     */
    public final synchronized void setDeskViewersSink(UnaryFn fn) {
        deskViewersSink = fn;
    }


    public final synchronized void installCursorListener() {
        getCore().setCursorListener(s -> {
            // Read once into a local, so a concurrent clear between the check and the call cannot
            // null it.
            UnaryFn fn = cursorSink;
            if (fn != null) {
                fn.invoke(s);
            }
            return Unit.INSTANCE;
        });
    }


    public final synchronized void installDeskHostAttentionListener() {
        getCore().setDeskHostAttentionListener(s -> {
            UnaryFn fn = attentionSink;
            if (fn != null) {
                fn.invoke(s);
            }
            // Notified whether or not an attention sink is set.
            DeskConsentController.INSTANCE.onHostAttention((String) s);
            return Unit.INSTANCE;
        });
    }


    public final synchronized void installDeskViewersListener() {
        getCore().setDeskViewersListener(s -> {
            UnaryFn fn = deskViewersSink;
            if (fn != null) {
                fn.invoke(s);
            }
            DeskStreamHostService.Companion.onViewerSnapshot((String) s);
            return Unit.INSTANCE;
        });
    }


    public final TsCore getCore() {
        return coreDelegate.getValue();
    }


    /** Returns the per-app state directory, creating it if needed. */
    public final String getStateDir() {
        Context context = appContext;
        if (context != null) {
            File dir = new File(context.getFilesDir(), STATE_SUBDIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir.getAbsolutePath();
        }
        throw new IllegalStateException("TsBridgeHolder.attachContext must be called before stateDir");
    }


    /** Returns the attached application Context, or null if none was attached. */
    public final synchronized Context peekContext() {
        return appContext;
    }


    /**
     * Bypasses the core and pushes a minimal stopped status to the sink and
     * observers. `version` is still read from the core.
     */
    public final synchronized void emitStopped() {
        try {
            JSONObject o = new JSONObject();
            o.put("state", "Stopped");
            o.put("version", getCore().version());
            // deliverNow skips the throttle and leaves emitLastDeliverMs alone. The older pending
            // status is dropped, so an already scheduled drain cannot deliver it afterwards.
            emitLatest = null;
            deliverNow(o.toString());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }


    /** Variant that reports an error state with the given message. */
    public final synchronized void emitError(String message) {
        try {
            JSONObject o = new JSONObject();
            o.put("state", "Error");
            o.put("error", message);
            o.put("version", getCore().version());
            emitLatest = null;
            deliverNow(o.toString());
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }


    /** Replaces the primary sink and immediately pushes the current status to it. */
    public final synchronized void setSink(UnaryFn fn) {
        sink = fn;
        if (fn != null) {
            fn.invoke(getCore().status());
        }
    }


    /**
     * Throttles and coalesces core status callbacks: at most one delivery per
     * emitThrottleMs, and only the latest pending status is delivered.
     */
    private final synchronized void deliver(String json) {
        long now = SystemClock.uptimeMillis();
        if (emitScheduled) {
            emitLatest = json;
            return;
        }
        long last = emitLastDeliverMs;
        // Example: last delivery at 1000 ms and a new status at 1030 ms. 30 < 100, so the drain is
        // posted 70 ms later, at 1100.
        if (last != 0L && now - last < emitThrottleMs) {
            emitLatest = json;
            emitScheduled = true;
            emitHandler.postDelayed(() -> INSTANCE.drainPending(), emitThrottleMs - (now - last));
            return;
        }
        emitLastDeliverMs = now;
        // Runs while holding the holder's monitor, so the sink and observers execute under that
        // lock.
        deliverNow(json);
    }


    private final void deliverNow(String json) {
        UnaryFn fn = sink;
        if (fn != null) {
            fn.invoke(json);
        }
        Iterator<Observer> iterator = observers.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStatus(json);
        }
    }


    /**
     * Runs on the emit thread. It is synchronized with deliver, so emitLatest and emitScheduled
     * change together.
     */
    private final synchronized void drainPending() {
        String pending = emitLatest;
        if (pending == null) {
            // The flag is cleared even with nothing pending, so later statuses are not left
            // waiting.
            emitScheduled = false;
            return;
        }
        emitLatest = null;
        emitScheduled = false;
        // The next throttle window starts from the drain time.
        emitLastDeliverMs = SystemClock.uptimeMillis();
        deliverNow(pending);
    }


    public final synchronized void setAttentionSink(UnaryFn fn) {
        attentionSink = fn;
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Receives every status JSON delivered to the sink.
     */
    public interface Observer {
        void onStatus(String json);
    }
}

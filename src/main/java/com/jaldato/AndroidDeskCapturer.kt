/*
 * Streams the device's default display through a MediaProjection VirtualDisplay into an H.264
 * encoder, and each encoded frame goes to frameSink. Every control call except setFrameRate and
 * release runs as a serial block on one executor thread, bounded by a timeout. A periodic watchdog
 * and the display-heal reaction run on that same thread, so heal state needs no lock. start must
 * run before the other controls, and setResolution swaps the encoder while reattaching the same
 * VirtualDisplay. Once a display can no longer be kept alive, the projection is reported invalid a
 * single time. release tears everything down, and every later call fails.
 */
package com.jaldato

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android MediaProjection backend for desk streaming.
 *
 * MediaProjection has no separate cursor channel, so a non-composite cursor
 * request is rejected.
 */
class AndroidDeskCapturer(
    private val context: Context,
    private val projection: MediaProjection,
    private val onProjectionInvalid: (String) -> Unit,
    private val frameSink: (ByteArray, String) -> Unit,
) : DeskCapturerBackend {

    /**
     * Real pixel size and density of the default display, read fresh for each open, heal and
     * listing rather than cached.
     */
    data class SourceGeometry(val width: Int, val height: Int, val densityDpi: Int)

    /**
     * Each serial block, watchdog tick and onStopped reaction runs here one at a time, in
     * submission order.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "jaldato-desk-capturer")
    }
    /**
     * Passed to every encoder this class creates, and changed in place by start, setResolution and
     * setFrameRate.
     */
    private val frameRate = DeskFrameRate(30)
    /**
     * Holds encoders whose stop threw before they were disposed; each encoder's disposal callback
     * removes itself, and checkNoLiveRetired blocks a new open while one is still live.
     */
    private val retired = Collections.synchronizedSet(mutableSetOf<AndroidH264Encoder>())
    /**
     * Guards only the claim of released, so concurrent release calls tear down once.
     */
    private val releaseLock = Any()

    // Mutated on the single-thread executor. `released` is also claimed by
    // release() under releaseLock and checked before every control call.
    @Volatile private var acceptingControls = false
    @Volatile private var released = false
    @Volatile private var encoder: AndroidH264Encoder? = null
    /**
     * Outlives stopEncoder, which only detaches its surface, so the next openEncoder resizes and
     * reuses it; only release and healDisplay release it.
     */
    private var virtualDisplay: VirtualDisplay? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each emitted frame stamps lastFrameAtNs before forwarding, so the watchdog on the executor
     * thread can measure frame gaps.
     */
    private val observedFrameSink: (ByteArray, String) -> Unit = { bytes, nalType ->
        lastFrameAtNs = System.nanoTime()
        frameSink(bytes, nalType)
    }

    // Display heal state. Executor-only except `lastFrameAtNs`, which is
    // stamped on every emitted frame. The watchdog only logs a frame gap.
    @Volatile private var lastFrameAtNs = 0L
    /**
     * Never reset, so the limit covers the capturer's whole life: three heals succeed, and the
     * fourth display loss reports the projection invalid.
     */
    private var healAttempts = 0
    /**
     * Once set, heals and watchdog work stop for good.
     */
    private var invalidReported = false
    /**
     * Stops a heal from being entered again while one is already running.
     */
    private var healing = false
    private var frameGapWarned = false
    @Volatile private var currentWidth = 0
    @Volatile private var currentHeight = 0
    /**
     * Raised for each created VirtualDisplay so an onStopped from a replaced display is ignored.
     */
    private var displayGeneration = 0

    /**
     * Ticks start at construction; before start they return early because no encoder exists. With
     * a fixed delay, a tick waits behind any control call already running on the thread.
     */
    init {
        executor.scheduleWithFixedDelay(
            { watchdogTick() },
            WATCHDOG_TICK_MS,
            WATCHDOG_TICK_MS,
            TimeUnit.MILLISECONDS,
        )
    }

    override fun start(initialRequest: String): String = serial {
        if (encoder != null) error("capture is already running")
        checkNoLiveRetired()
        // A blank request becomes an empty object, so every option takes its default.
        val request = initialRequest.takeIf { it.isNotBlank() } ?: "{}"
        val params = JSONObject(request)
        if (params.optInt("DisplayID", 0) != 0) {
            throw UnsupportedOperationException("Android supports only the primary display (id 0)")
        }
        // Clamped to the range 1 to 60: for example, a MaxFPS of 120 becomes 60 and 0 becomes 1.
        val fps = params.optInt("MaxFPS", 30).coerceIn(1, 60)
        // Values under 100_000 are raised to 100_000, and there is no upper cap.
        val bitrate = params.optInt("InitialBitrate", 4_000_000).let {
            if (it < 100_000) 100_000 else it
        }
        val codec = params.optString("Codec", "h264").ifBlank { "h264" }
        if (codec != "h264" && codec != "hevc") {
            throw IllegalArgumentException("unsupported codec request: $codec")
        }
        val source = sourceGeometry()
        // Scales the native size down so the longer side is at most 1920, while keeping both sides
        // even.
        val scaled = fitWithin(source.width, source.height, MAX_INITIAL_DIMENSION)
        frameRate.fps = fps
        try {
            openEncoder(source, scaled.first, scaled.second, bitrate)
        } catch (t: Throwable) {
            // Stops a failed first start from leaving controls enabled.
            acceptingControls = false
            throw t
        }
        // The reported size is the scaled one, and the native size is reported as PointWidth and
        // PointHeight.
        capturerInfo(scaled.first, scaled.second, source)
    }

    /**
     * Keeps the VirtualDisplay and projection and only detaches the surface, so a later start can
     * reattach.
     */
    override fun stop() = serial { stopEncoder() }

    override fun requestKeyframe() = serial {
        encoder?.requestKeyframe() ?: error("capture is not running")
    }

    override fun requestRefresh(maxRefFrames: Long) = serial {
        // The reference count is ignored; a keyframe serves as the refresh.
        encoder?.requestKeyframe() ?: error("capture is not running")
    }

    override fun setBitrate(bitsPerSecond: Int) = serial {
        encoder?.setBitrate(bitsPerSecond) ?: error("capture is not running")
    }

    /**
     * Not serialized. It checks only the volatile flags and writes frameRate from the caller's
     * thread, so it never queues behind a running resize.
     */
    override fun setFrameRate(framesPerSecond: Int) {
        if (released) {
            error("capturer has been released")
        }
        if (!acceptingControls) {
            error("capture is not running")
        }
        frameRate.fps = framesPerSecond
    }

    /**
     * Uses the longer timeout because a resize stops one encoder and starts another.
     */
    override fun setResolution(width: Int, height: Int, fps: Int) = serial(
        timeoutMs = RESIZE_TIMEOUT_MS,
    ) {
        val oldEncoder = encoder ?: error("capture is not running")
        // A size such as 1281x720 is rejected before anything is torn down.
        if (width <= 0 || height <= 0 || width % 2 != 0 || height % 2 != 0) {
            throw IllegalArgumentException("H.264 dimensions must be positive and even: ${width}x$height")
        }
        if (fps !in 1..60) throw IllegalArgumentException("unsupported frame rate: $fps")
        // At the same size only the frame rate changes, and the running encoder is kept.
        if (width == currentWidth && height == currentHeight) {
            frameRate.fps = fps
            return@serial
        }

        val source = sourceGeometry()
        // Saved first because stopEncoder resets currentWidth and currentHeight to 0.
        val oldWidth = currentWidth
        val oldHeight = currentHeight
        val oldFps = oldEncoder.fps
        val oldBitrate = oldEncoder.getBitrate()

        stopEncoder()
        // Throws if the old encoder failed to stop and is still live, which leaves capture
        // stopped.
        checkNoLiveRetired()
        frameRate.fps = fps
        try {
            openEncoder(source, width, height, oldBitrate)
        } catch (t: Throwable) {
            // Reopen at the previous size so the stream keeps running.
            try {
                // If the rollback also fails, its error is attached as suppressed, the original is
                // rethrown, and capture stays stopped.
                checkNoLiveRetired()
                frameRate.fps = oldFps
                openEncoder(source, oldWidth, oldHeight, oldBitrate)
            } catch (rollbackFailure: Throwable) {
                t.addSuppressed(rollbackFailure)
            }
            throw t
        }
    }

    /**
     * Always a single entry, built from the current default display geometry.
     */
    override fun listDisplays(): String = serial {
        val source = sourceGeometry()
        JSONArray().put(
            JSONObject().apply {
                put("id", 0)
                put("name", "Android display")
                put("width", source.width)
                put("height", source.height)
                put("primary", true)
            },
        ).toString()
    }

    override fun setCodec(codec: String) = serial {
        // Accepts only h264 and changes no state.
        if (codec != "h264") throw UnsupportedOperationException("Android deskstream currently supports H.264 only")
    }

    override fun setCompositeCursor(composite: Boolean) = serial {
        // Accepts only composite mode and changes no state.
        if (!composite) throw UnsupportedOperationException("MediaProjection cannot provide a separate cursor channel")
    }

    /**
     * Teardown runs on the executor under CONTROL_TIMEOUT_MS, and the executor is shut down on
     * every path, which also ends the watchdog.
     */
    fun release() {
        // Only the first call tears down; later calls return at once.
        synchronized(releaseLock) {
            if (released) return
            released = true
            acceptingControls = false
        }
        val future = try {
            // The first failure is rethrown with later ones suppressed; the display reference and
            // retired set are cleared either way.
            executor.submit<Void?> {
                var failure: Throwable? = null
                try {
                    stopEncoder()
                } catch (t: Throwable) {
                    failure = t
                }
                try {
                    // Detaches the surface before releasing the display.
                    virtualDisplay?.surface = null
                    virtualDisplay?.release()
                } catch (t: Throwable) {
                    failure?.addSuppressed(t) ?: run { failure = t }
                } finally {
                    virtualDisplay = null
                    retired.clear()
                }
                failure?.let { throw it }
                null
            }
        } catch (t: Throwable) {
            // submit throws if the executor is already shut down.
            executor.shutdownNow()
            throw t
        }
        try {
            awaitControl(future)
        } catch (t: Throwable) {
            executor.shutdownNow()
            throw t
        }
        executor.shutdownNow()
    }

    /**
     * released is checked on the caller and again on the executor, because release can claim it
     * while the block waits in the queue.
     */
    private fun <T> serial(timeoutMs: Long = CONTROL_TIMEOUT_MS, block: () -> T): T {
        if (released) error("capturer has been released")
        val future = executor.submit<T> {
            if (released) error("capturer has been released")
            block()
        }
        return awaitControl(future, timeoutMs)
    }

    /**
     * A timeout cancels without interrupting, so a running block still finishes on the executor.
     * An ExecutionException is unwrapped to the block's own Exception, while a thrown Error stays
     * wrapped.
     */
    private fun <T> awaitControl(future: Future<T>, timeoutMs: Long = CONTROL_TIMEOUT_MS): T = try {
        future.get(timeoutMs, TimeUnit.MILLISECONDS)
    } catch (timeout: TimeoutException) {
        future.cancel(false)
        throw IllegalStateException("Android capturer control call timed out", timeout)
    } catch (failed: ExecutionException) {
        throw failed.cause as? Exception ?: failed
    } catch (interrupted: InterruptedException) {
        Thread.currentThread().interrupt()
        throw interrupted
    }

    /**
     * Starts the encoder first, then attaches its surface to the display. Only after both succeed
     * are the encoder, size and control flag published.
     */
    private fun openEncoder(
        source: SourceGeometry,
        width: Int,
        height: Int,
        bitrate: Int,
    ) {
        val newEncoder = AndroidH264Encoder(
            width,
            height,
            frameRate,
            bitrate,
            observedFrameSink,
        ) { disposed -> retired.remove(disposed) }
        try {
            newEncoder.start()
            val existing = virtualDisplay
            if (existing != null) {
                // Reuses the existing display by resizing it at the current density and pointing
                // it at the new surface.
                existing.resize(width, height, source.densityDpi)
                existing.surface = newEncoder.getCaptureSurface()
                Log.i(TAG, "reattached VirtualDisplay ${width}x$height")
            } else {
                try {
                    // The first creation registers a callback tagged with a new generation,
                    // delivered on the main thread.
                    val display = projection.createVirtualDisplay(
                        "JaldaToDeskStream",
                        width,
                        height,
                        source.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        newEncoder.getCaptureSurface(),
                        makeDisplayCallback(++displayGeneration),
                        mainHandler,
                    ) ?: throw IllegalStateException("MediaProjection returned no VirtualDisplay")
                    virtualDisplay = display
                    Log.i(TAG, "created authorization-scoped VirtualDisplay ${width}x$height")
                } catch (t: Throwable) {
                    // A failed creation stops the projection and reports it invalid, ending the
                    // session.
                    runCatching { projection.stop() }
                    reportProjectionInvalid("createVirtualDisplay failed: ${t.message ?: t}")
                    throw t
                }
            }
            // A keyframe is requested on every open, so each new encoder size begins with one.
            newEncoder.requestKeyframe()
            encoder = newEncoder
            currentWidth = width
            currentHeight = height
            acceptingControls = true
        } catch (t: Throwable) {
            acceptingControls = false
            try {
                // Stops the half-opened encoder; if stop throws and it is not disposed, it is kept
                // in retired.
                newEncoder.stop { virtualDisplay?.surface = null }
            } catch (stopFailure: Throwable) {
                if (!newEncoder.isDisposed) retired.add(newEncoder)
                t.addSuppressed(stopFailure)
            }
            throw t
        }
    }

    /**
     * Clears encoder and size even when there was no encoder, and detaches the display surface in
     * both paths.
     */
    private fun stopEncoder() {
        acceptingControls = false
        val old = encoder
        encoder = null
        if (old == null) {
            // With no encoder, detaching may still fail harmlessly, so that failure is ignored.
            runCatching { virtualDisplay?.surface = null }
            currentWidth = 0
            currentHeight = 0
            return
        }
        try {
            old.stop { virtualDisplay?.surface = null }
        } catch (t: Throwable) {
            // An encoder that failed to stop stays tracked until it is disposed.
            if (!old.isDisposed) retired.add(old)
            throw t
        } finally {
            currentWidth = 0
            currentHeight = 0
        }
    }

    /**
     * For example, 2400x1080 gives a ratio of 0.8 and becomes 1920x864. Sizes whose longer side is
     * already at most 1920 are only made even.
     */
    private fun fitWithin(width: Int, height: Int, maxDimension: Int): Pair<Int, Int> {
        val longest = maxOf(width, height)
        if (longest <= maxDimension) return even(width) to even(height)
        val ratio = maxDimension.toDouble() / longest.toDouble()
        return even((width * ratio).toInt()) to even((height * ratio).toInt())
    }

    /**
     * Odd values round down and anything under 2 becomes 2: 865 gives 864, and 1 gives 2.
     */
    private fun even(value: Int): Int = if (value < 2) 2 else if (value % 2 == 0) value else value - 1

    /**
     * Reads real metrics, which include system decorations, and throws if the display is missing
     * or reports a zero size.
     */
    private fun sourceGeometry(): SourceGeometry {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Encoder dimensions and density come from the default display.
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            ?: error("Android primary display is unavailable")
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        display.getRealMetrics(metrics)
        if (metrics.widthPixels <= 0 || metrics.heightPixels <= 0) {
            error("Android primary display has invalid geometry")
        }
        return SourceGeometry(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi)
    }

    // The generation records which registration this callback covers: only a
    // stop of the current display triggers a heal.
    private fun makeDisplayCallback(generation: Int) = object : VirtualDisplay.Callback() {
        // Runs on the main thread, but the decision is queued on the executor so heal state is
        // only touched there.
        override fun onStopped() {
            Log.w(TAG, "VirtualDisplay.Callback.onStopped: generation=$generation removed")
            // execute throws once the executor is shut down, which is ignored.
            runCatching {
                executor.execute {
                    // Only a stop of the newest display, before release, triggers a heal.
                    if (!released && generation == displayGeneration) {
                        healDisplay("VirtualDisplay.Callback.onStopped")
                    } else {
                        Log.i(TAG, "ignore stale onStopped: generation=$generation current=$displayGeneration")
                    }
                }
            }
        }
    }

    // Runs on the executor. Rebuilds the VirtualDisplay onto the live encoder's
    // surface, or reports the projection invalid once the attempts run out or
    // the rebuild fails.
    private fun healDisplay(signal: String) {
        // A heal already in progress, a reported failure, or release all make this a no-op.
        if (released || invalidReported || healing) return
        val enc = encoder ?: run {
            Log.i(TAG, "display heal skipped ($signal): no live encoder")
            return
        }
        healing = true
        try {
            // With three attempts used, this display loss is final.
            if (healAttempts >= MAX_HEAL_ATTEMPTS) {
                reportProjectionInvalid(
                    "display removed ($signal) after $healAttempts heal attempts",
                )
                return
            }
            healAttempts++
            val old = virtualDisplay
            // Detach and release failures of the dead display are ignored, because it is being
            // replaced.
            runCatching { old?.surface = null }
            runCatching { old?.release() }
            virtualDisplay = null
            val rebuilt = try {
                val source = sourceGeometry()
                // Rebuilt at the encoder's current size with fresh density, onto the same live
                // encoder surface.
                projection.createVirtualDisplay(
                    "JaldaToDeskStream",
                    currentWidth,
                    currentHeight,
                    source.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    enc.getCaptureSurface(),
                    makeDisplayCallback(++displayGeneration),
                    mainHandler,
                )
            } catch (t: Throwable) {
                reportProjectionInvalid(
                    "VirtualDisplay rebuild failed after $signal: ${t.message ?: t}",
                )
                return
            }
            if (rebuilt == null) {
                reportProjectionInvalid("VirtualDisplay rebuild returned null after $signal")
                return
            }
            virtualDisplay = rebuilt
            enc.requestKeyframe()
            // Restarts the gap clock so the watchdog does not warn about the time spent healing.
            lastFrameAtNs = System.nanoTime()
            frameGapWarned = false
            Log.w(
                TAG,
                "healed VirtualDisplay after \"$signal\" " +
                    "(attempt $healAttempts/$MAX_HEAL_ATTEMPTS)",
            )
        } finally {
            healing = false
        }
    }

    // Heals when the display is gone or not ON; a long frame gap with the
    // display ON is only logged.
    private fun watchdogTick() {
        try {
            // Nothing is checked while capture is stopped or after release or failure.
            if (released || invalidReported || encoder == null) return
            val display = virtualDisplay?.display
            // A display that is missing or not ON triggers a heal, and the heal's own guards limit
            // retries.
            if (display == null || display.state != Display.STATE_ON) {
                healDisplay(if (display == null) "display handle became null" else "display state ${display.state}")
                return
            }
            val last = lastFrameAtNs
            // Zero means no frame has been seen since construction, so no gap is measured.
            if (last != 0L) {
                // For example, a last frame 9000 ms ago exceeds 8000 and logs one warning;
                // frameGapWarned suppresses repeats until the gap closes.
                val gapMs = (System.nanoTime() - last) / 1_000_000L
                if (gapMs <= FRAME_GAP_WARN_MS) {
                    frameGapWarned = false
                    return
                }
                if (!frameGapWarned) {
                    frameGapWarned = true
                    Log.w(
                        TAG,
                        "no encoded frame for ${gapMs}ms while display stays ON " +
                            "(static screen or stalled encoder; not rebuilding)",
                    )
                }
            }
        } catch (t: Throwable) {
            // An escaping exception would cancel the fixed-delay schedule.
            Log.e(TAG, "display watchdog tick failed", t)
        }
    }

    /**
     * Reports only once. The callback is posted to the main thread, and any exception it throws is
     * logged.
     */
    private fun reportProjectionInvalid(reason: String) {
        if (invalidReported) return
        invalidReported = true
        Log.w(TAG, "projection no longer usable: $reason")
        mainHandler.post {
            try {
                onProjectionInvalid(reason)
            } catch (t: Throwable) {
                Log.e(TAG, "onProjectionInvalid callback failed", t)
            }
        }
    }

    /**
     * Fixed capability values; the size is the encoder size, and the point size is the native
     * display size.
     */
    private fun capturerInfo(width: Int, height: Int, source: SourceGeometry): String = JSONObject().apply {
        put("Width", width)
        put("Height", height)
        put("NativeWidth", 0)
        put("NativeHeight", 0)
        put("Codec", "h264")
        put("EncodeCodecs", JSONArray().put("h264"))
        put("ScaleFactor", 1.0)
        put("PointWidth", source.width)
        put("PointHeight", source.height)
        put("LTR", false)
        put("HostSvc", false)
        put("DisplayID", 0)
        put("CaptureSource", "mediaprojection")
        put("HDR", false)
    }.toString()

    /**
     * Iteration over a synchronized set needs its lock. After disposed entries are pruned, the
     * check fails while any live retired encoder remains.
     */
    private fun checkNoLiveRetired() {
        synchronized(retired) {
            retired.removeAll { it.isDisposed }
            check(retired.all { it.isDisposed }) { "previous encoder is still retiring" }
        }
    }

    companion object {
        /**
         * Default wait for a serial control call and for release.
         */
        private const val CONTROL_TIMEOUT_MS = 5_000L
        private const val RESIZE_TIMEOUT_MS = 12_000L

        private const val TAG = "jaldato.desk.capture"

        /**
         * The watchdog runs every 2 s and warns after more than 8 s without a frame.
         */
        private const val WATCHDOG_TICK_MS = 2_000L
        private const val FRAME_GAP_WARN_MS = 8_000L

        // Heal attempts before the projection is reported invalid.
        private const val MAX_HEAL_ATTEMPTS = 3

        // Cap on the longer side of the initial capture size.
        private const val MAX_INITIAL_DIMENSION = 1920
    }
}

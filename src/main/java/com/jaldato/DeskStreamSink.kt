/*
 * Decodes video frames, which arrive as byte arrays, into a Flutter texture using a MediaCodec
 * decoder that reports through callbacks. start parses a JSON config and maps the codec name to a
 * MIME type. It then builds the codec, Surface and texture on the main thread and returns the
 * texture id as JSON; a repeat call with the same geometry and MIME reuses them. DecoderCallback
 * queues the free input buffer indices that submitFrame takes to copy and queue one frame, and it
 * renders each output buffer to the surface while counting renders. The private state is guarded
 * by lock, and callbacks from a replaced codec are ignored by identity checks against codec.
 */
package com.jaldato

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import io.flutter.view.TextureRegistry
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

class DeskStreamSink {
    private companion object {
        const val TAG = "jaldato.deskstream"
    }

    /**
     * Guards every private mutable field below; callers of submitFrame and the DecoderCallback
     * methods both touch that state.
     */
    private val lock: Any = Any()
    /**
     * Must be set before start, or startPlatformThread throws; it is volatile because it is read
     * before lock is taken.
     */
    @Volatile var textureRegistry: TextureRegistry? = null
    private var codec: MediaCodec? = null
    private var surface: Surface? = null
    private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    private var negotiatedWidth: Int = 0
    private var negotiatedHeight: Int = 0
    private var negotiatedMime: String? = null
    private var started = false
    /**
     * Input buffer indices offered by the current codec and not yet filled, used first-in
     * first-out; teardown empties it so indices never cross codec instances.
     */
    private val pendingInputs = ArrayDeque<Int>()
    private var sawFrame = false
    /**
     * Counts output buffers rendered by the current codec; lastReportedRendered holds its value at
     * the last queued frame, so submitFrame can tell whether anything new was drawn.
     */
    private var renderedCount: Long = 0L
    private var lastReportedRendered: Long = 0L

    fun capabilities(): String = "{\"decodeCodecs\":[\"h264\"]}"

    /**
     * On the main looper the action runs inline; otherwise it is posted there and the caller
     * blocks until it finishes, with any throwable rethrown on the calling thread.
     */
    private fun <T> onPlatformThread(action: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return action.invoke()
        var result: Any? = null
        var failure: Throwable? = null
        val latch = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            try {
                result = action.invoke()
            } catch (t: Throwable) {
                failure = t
            } finally {
                latch.countDown()
            }
        }
        // Waits with no timeout, so the caller stays blocked until the main looper runs the posted
        // action.
        latch.await()
        failure?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    @Throws(Exception::class)
    fun start(configJSON: String?): String {
        // A null or blank config becomes "{}", so width and height default to 0 and are rejected
        // below; malformed JSON makes the JSONObject constructor throw.
        val cfg = JSONObject((configJSON ?: "").ifBlank { "{}" })
        val w = cfg.optInt("width", 0)
        val h = cfg.optInt("height", 0)
        val codecName = cfg.optString("codec", "h264")
        if (w <= 0 || h <= 0) throw Exception("unsupported geometry: ${w}x${h}")
        // Matching ignores case: "HEVC" becomes "hevc" and selects the HEVC MIME, while "vp9"
        // throws.
        val mime = when (codecName.lowercase()) {
            "h264", "h.264", "avc" -> MediaFormat.MIMETYPE_VIDEO_AVC
            "h265", "h.265", "hevc" -> MediaFormat.MIMETYPE_VIDEO_HEVC
            else -> throw Exception("unsupported codec: $codecName")
        }
        return onPlatformThread { startPlatformThread(w, h, mime, codecName) }
    }

    private fun initJSON(textureId: Long): String = JSONObject().put("textureId", textureId).toString()

    private fun startPlatformThread(
        w: Int,
        h: Int,
        mime: String,
        codecName: String,
    ): String =
        synchronized(lock) {
            var entry = textureEntry
            // Reuse needs all three to match: asking again for 1920x1080 AVC returns the same
            // textureId, but 1280x720 rebuilds everything.
            if (started && entry != null && w == negotiatedWidth && h == negotiatedHeight && mime == negotiatedMime) {
                // Idempotent: same negotiated spec ⇒ reuse the existing
                // codec/surface/texture.
                return initJSON(entry.id())
            }
            val registry =
                textureRegistry ?: throw Exception(
                    "texture registry not wired (viewer unavailable)",
                )
            // Spec changed (resize / codec switch): tear down cleanly, then
            // rebuild codec + surface + texture.
            teardownLocked()
            entry = registry.createSurfaceTexture()
            val texture: SurfaceTexture = entry.surfaceTexture()
            // Decode at the negotiated pixel geometry.
            texture.setDefaultBufferSize(w, h)
            val surface = Surface(texture)
            val created =
                try {
                    val c = MediaCodec.createDecoderByType(mime)
                    val format = MediaFormat.createVideoFormat(mime, w, h)
                    c.configure(format, surface, null, 0)
                    c.setCallback(DecoderCallback())
                    c.start()
                    c
                } catch (t: Throwable) {
                    // On failure only the surface and entry created here are released; teardown
                    // already nulled the fields, so the sink is left stopped.
                    surface.release()
                    entry.release()
                    throw Exception(
                        "no $codecName decoder available: ${t.message}",
                        t,
                    )
                }
            // Fields are committed only after the codec has started, so a failed start never
            // leaves half-set state.
            codec = created
            this.surface = surface
            textureEntry = entry
            negotiatedWidth = w
            negotiatedHeight = h
            negotiatedMime = mime
            started = true
            sawFrame = false
            renderedCount = 0
            lastReportedRendered = 0
            Log.i(
                TAG,
                "decoder started ${w}x$h $codecName texture=${entry.id()}",
            )
            return initJSON(entry.id())
        }

    /**
     * The caller must hold lock. Each release runs inside runCatching, so one failing step does
     * not stop the rest from being freed.
     */
    private fun teardownLocked() {
        pendingInputs.clear()
        codec?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        codec = null
        surface?.let { runCatching { it.release() } }
        surface = null
        textureEntry?.let { runCatching { it.release() } }
        textureEntry = null
        negotiatedWidth = 0
        negotiatedHeight = 0
        negotiatedMime = null
        started = false
        sawFrame = false
        renderedCount = 0
        lastReportedRendered = 0
    }

    fun stop() {
        onPlatformThread {
            synchronized(lock) { teardownLocked() }
        }
    }

    /**
     * Returns false for an empty frame, when there is no codec or no free input buffer, or when
     * queueing fails; the frame is then dropped, not retried. After a queued frame it returns true
     * only if renders happened since the previous queued frame. For example, renderedCount 5 and
     * lastReportedRendered 3 give true and move lastReported to 5, and a later frame with no new
     * renders gives false.
     */
    fun submitFrame(
        streamId: Int,
        annexB: ByteArray?,
        metaJSON: String?,
    ): Boolean {
        if (annexB == null || annexB.size == 0) return false
        val c: MediaCodec
        val idx: Int
        // The lock is held only while taking the codec and an index; codec calls below run outside
        // it.
        synchronized(lock) {
            c = codec ?: return false
            idx = pendingInputs.removeFirstOrNull() ?: return false
        }

        return try {
            val buf = c.getInputBuffer(idx)
            if (buf == null) {
                // The index goes back to the front so the next frame reuses it first.
                synchronized(lock) { pendingInputs.addFirst(idx) }
                return false
            }
            if (buf.capacity() < annexB.size) {
                // Oversized access unit: drop rather than corrupt the stream.
                synchronized(lock) { pendingInputs.addFirst(idx) }
                Log.w(
                    TAG,
                    "frame ${annexB.size}B exceeds input buffer " +
                        "${buf.capacity()}B, dropped",
                )
                return false
            }
            buf.clear()
            buf.put(annexB)
            c.queueInputBuffer(idx, 0, annexB.size, frameTimestampUs(metaJSON), 0)
            synchronized(lock) {
                sawFrame = true
                val changed = renderedCount != lastReportedRendered
                lastReportedRendered = renderedCount
                changed
            }
        } catch (e: IllegalStateException) {
            Log.w(TAG, "queueInputBuffer failed: ${e.message}")
            false
        }
    }

    private fun frameTimestampUs(metaJSON: String?): Long {
        // Missing, blank or unparsable metadata, or a missing "t", gives a presentation time of 0.
        if (metaJSON.isNullOrBlank()) return 0
        // Timestamp is read from the "t" field of the frame metadata JSON.
        return runCatching {
            JSONObject(metaJSON).optLong("t", 0)
        }.getOrDefault(0L)
    }

    /**
     * An inner class, so it shares the outer lock and fields with submitFrame.
     */
    inner class DecoderCallback : MediaCodec.Callback() {
        override fun onInputBufferAvailable(
            mediaCodec: MediaCodec,
            index: Int,
        ) {
            synchronized(lock) {
                // Drop indices from a stopped/replaced codec instance.
                if (codec === mediaCodec) pendingInputs.addLast(index)
            }
        }

        override fun onOutputBufferAvailable(
            mediaCodec: MediaCodec,
            index: Int,
            info: MediaCodec.BufferInfo,
        ) {
            try {
                // Passing true renders the buffer to the configured surface, which feeds the
                // Flutter texture.
                mediaCodec.releaseOutputBuffer(index, true)
            } catch (e: IllegalStateException) {
                Log.w(TAG, "releaseOutputBuffer failed: ${e.message}")
                return
            }
            // Only renders from the current codec are counted, so a replaced instance cannot
            // change the counter submitFrame reports.
            synchronized(lock) { if (codec === mediaCodec) renderedCount++ }
        }

        override fun onOutputFormatChanged(
            mediaCodec: MediaCodec,
            format: MediaFormat,
        ) {
            // If getIntegerOrNull gives null for either key, the texture keeps its current buffer
            // size.
            val rawWidth = DeskStreamSinkKt.getIntegerOrNull(format, MediaFormat.KEY_WIDTH) ?: return
            val rawHeight = DeskStreamSinkKt.getIntegerOrNull(format, MediaFormat.KEY_HEIGHT) ?: return
            synchronized(lock) {
                if (codec !== mediaCodec) return // stale instance
                if (rawWidth > 0 && rawHeight > 0) {
                    // The texture buffer follows the size the decoder reports; if either value is
                    // not positive, the size from start is kept.
                    textureEntry?.surfaceTexture()?.setDefaultBufferSize(rawWidth, rawHeight)
                }
            }
            Log.i(TAG, "decoder output format ${rawWidth}x$rawHeight")
        }

        override fun onError(
            mediaCodec: MediaCodec,
            e: MediaCodec.CodecException,
        ) {
            // Only reported here; teardown happens on stop or restart.
            Log.e(TAG, "decoder error (recoverable=${e.isRecoverable})", e)
        }
    }
}

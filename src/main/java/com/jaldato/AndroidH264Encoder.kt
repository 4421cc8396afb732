/*
 * Encodes frames drawn onto a capture surface into H.264 with MediaCodec and hands each encoded
 * frame to frameSink as Annex B bytes plus a small JSON metadata string. start() configures the
 * codec, starts a GL thread that copies each SurfaceTexture frame onto the codec's input surface,
 * waits for that thread's setup, and then starts a drain thread that reads codec output. Rendering
 * passes through a DeskFramePacer, and keyframe requests pass through a DeskKeyframeGate. stop()
 * closes the callback gate and waits for both workers against one shared deadline. Disposal runs
 * once, from stop or from the last worker to exit after a stop request, and then invokes
 * disposedCallback.
 */
package com.jaldato

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * disposedCallback is invoked at most once, after disposal has released every resource and
 * isDisposed reads true.
 */
internal class AndroidH264Encoder(
    private val width: Int,
    private val height: Int,
    private val frameRate: DeskFrameRate,
    bitrate: Int,
    private val frameSink: (ByteArray, String) -> Unit,
    disposedCallback: (AndroidH264Encoder) -> Unit = {},
) {
    // Readable from any thread; it changes only under codecLock and only after the codec has
    // accepted the new value.
    @Volatile
    private var bitrate: Int = bitrate

    // Cleared after its single invocation in dispose.
    private var disposedCallback: ((AndroidH264Encoder) -> Unit)? = disposedCallback

    // Unique per instance within the process, counting up from 1; it tags thread names and log
    // lines.
    private val generation = NEXT_GENERATION.getAndIncrement()
    // startLock serializes start() calls; codecLock keeps setParameters calls from overlapping the
    // codec stop and release in dispose.
    private val startLock = Any()
    private val codecLock = Any()
    private val callbacks = DeskCallbackGate()
    private val keyframes = DeskKeyframeGate()
    private val pacer = DeskFramePacer(frameRate)
    // Counts live worker threads (GL, then drain); the decrement that reaches zero after
    // stopRequested triggers dispose.
    private val workersRemaining = AtomicInteger(0)
    private val disposeOnce = AtomicBoolean(false)
    // The GL thread opens this latch once setup has succeeded or failed, and start() waits on it;
    // glFailure keeps only the first error.
    private val glReady = CountDownLatch(1)
    private val glFailure = AtomicReference<Throwable?>()

    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var sourceSurface: Surface? = null
    private var surfaceTexture: SurfaceTexture? = null
    private var drainThread: Thread? = null
    private var glThread: Thread? = null
    private var glHandler: Handler? = null
    // Annex B SPS/PPS bytes, written by the drain thread and prepended to every keyframe.
    private var parameterSets = ByteArray(0)

    // EGL objects are created on the GL thread and destroyed in dispose; each one is stored as
    // soon as it exists, so a setup that fails partway can still be torn down.
    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null
    private var program = 0
    private var textureId = 0
    // These stay -1 until initializeProgram has linked and looked them up.
    private var positionHandle = -1
    private var texCoordHandle = -1
    private var texMatrixHandle = -1
    // Reused on every rendered frame to hold the SurfaceTexture transform.
    private val texMatrix = FloatArray(16)

    // running gates rendering and the drain loop; stopRequested is set once stop begins and is
    // never cleared, so a stopped instance cannot be restarted.
    @Volatile
    private var running = false
    @Volatile
    private var stopRequested = false
    @Volatile
    private var disposalComplete = false

    val fps: Int get() = frameRate.fps
    // True when stop timed out and the workers are still finishing; disposal then happens from
    // workerFinished.
    val isRetiring: Boolean
        get() = stopRequested && !isDisposed
    val isDisposed: Boolean
        get() = disposalComplete

    fun getBitrate(): Int = bitrate

    // Available only between GL setup and dispose; outside that window it throws
    // IllegalStateException.
    fun getCaptureSurface(): Surface =
        sourceSurface ?: error("capture surface is unavailable")

    // When the gate refuses the request, the codec is not touched. On failure the gate is reset so
    // that a later call can ask again, and the error is rethrown.
    fun requestKeyframe() {
        if (!keyframes.tryRequest()) return
        try {
            synchronized(codecLock) {
                check(running && !stopRequested) { "encoder is not running" }
                val activeCodec = checkNotNull(codec) { "encoder is unavailable" }
                val parameters = Bundle()
                parameters.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
                activeCodec.setParameters(parameters)
            }
        } catch (throwable: Throwable) {
            keyframes.reset()
            throw throwable
        }
    }

    // The value is validated before locking, e.g. setBitrate(0) throws IllegalArgumentException;
    // the field is updated only after setParameters succeeds.
    fun setBitrate(bitrate: Int) {
        require(bitrate > 0) { "bitrate must be positive" }
        synchronized(codecLock) {
            check(running && !stopRequested) { "encoder is not running" }
            val activeCodec = checkNotNull(codec) { "encoder is unavailable" }
            val bundle = Bundle()
            bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate)
            activeCodec.setParameters(bundle)
            this.bitrate = bitrate
        }
    }

    fun start() {
        synchronized(startLock) {
            // A second call fails, and so does a retry after a failed start, because the cleanup
            // stop() leaves stopRequested true.
            check(codec == null && !stopRequested) { "encoder already started" }
            // Set before the GL thread starts, since glMain enters its loop only while running is
            // true.
            running = true
            try {
                val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
                format.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                )
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                format.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // MediaFormat measures this interval in seconds; requestKeyframe can ask for a
                // sync frame sooner.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 30)
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)
                val localCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                // Stored before configure, so a failure in configure or later still reaches
                // dispose, which releases the codec.
                codec = localCodec
                localCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                // MediaCodec requires the input surface to be created after configure and before
                // start.
                inputSurface = localCodec.createInputSurface()
                localCodec.start()
                // Counted before the thread is spawned so that its workerFinished decrement is
                // always matched; the drain thread is counted only once GL setup has succeeded.
                workersRemaining.set(1)
                val gl = Thread({ glMain(inputSurface!!) }, "quillbox-desk-gl-$generation")
                gl.start()
                glThread = gl
                // Waits up to START_TIMEOUT_MS (2 s); a timeout throws and goes to the cleanup
                // below.
                check(glReady.await(START_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    "GL capture initialization timed out"
                }
                glFailure.get()?.let { error -> throw IllegalStateException("GL capture initialization failed", error) }
                workersRemaining.incrementAndGet()
                val drain = Thread({ drain(localCodec) }, "quillbox-desk-encoder-$generation")
                drain.start()
                drainThread = drain
                Log.i(TAG, "started generation=$generation ${width}x$height@${fps}fps bitrate=$bitrate")
            } catch (throwable: Throwable) {
                try {
                    stop()
                } catch (cleanup: Throwable) {
                    throwable.addSuppressed(cleanup)
                }
                throw throwable
            }
        }
    }

    // onDetach runs after callbacks are closed and running is cleared, but before the GL thread is
    // asked to quit; its failure is only logged.
    fun stop(onDetach: () -> Unit = {}) {
        // Does nothing once disposed; calling it again while retiring repeats the bounded wait.
        if (isDisposed) return
        stopRequested = true
        callbacks.close()
        running = false
        runCatching(onDetach).getOrElse {
            Log.w(TAG, "VirtualDisplay detach failed generation=$generation", it)
        }
        requestGlStop()

        // All three waits share a single deadline of STOP_TIMEOUT_MS: if the GL join takes 1.5 s,
        // the drain join and the callback wait together get about 0.5 s.
        val deadline = System.nanoTime() + STOP_TIMEOUT_MS * 1_000_000L
        val glStopped = joinUntil(glThread, deadline)
        val drainStopped = joinUntil(drainThread, deadline)
        val callbacksQuiesced = callbacks.awaitQuiescent(deadline)
        val workersStopped = workersRemaining.get() == 0
        // On timeout it throws without disposing; since stopRequested is set, the last worker to
        // exit runs dispose later.
        if (!glStopped || !drainStopped || !callbacksQuiesced || !workersStopped) {
            Log.e(
                TAG,
                "stop timed out; retiring generation=$generation glDone=$glStopped " +
                    "drainDone=$drainStopped callbacksDone=$callbacksQuiesced workers=$workersRemaining",
            )
            error("encoder stop timed out; generation $generation is retiring")
        }

        // The disposeOnce guard means only one of this call and a racing worker-triggered call
        // runs the teardown.
        dispose()
        Log.i(TAG, "stopped generation=$generation")
    }

    // Runs on the GL thread, with its own Looper, so that frame callbacks arrive on the thread
    // where the EGL context is current; glHandler is published first so that requestGlStop can
    // reach the loop.
    private fun glMain(encoderSurface: Surface) {
        Looper.prepare()
        val localLooper = Looper.myLooper()!!
        val handler = Handler(localLooper)
        glHandler = handler
        try {
            initializeGl(encoderSurface)
            val texture = surfaceTexture!!
            texture.setOnFrameAvailableListener(
                { _ ->
                    if (running && !stopRequested) renderFrame(texture)
                },
                handler,
            )
            glReady.countDown()
            // If stop began during setup, the loop is skipped and the thread finishes at once.
            if (running && !stopRequested) Looper.loop()
        } catch (error: Throwable) {
            // Records only the first failure, which start() rethrows when it happens during setup.
            // A throw from renderFrame inside the loop also lands here and ends the thread.
            glFailure.compareAndSet(null, error)
            if (running) Log.e(TAG, "GL capture loop failed generation=$generation", error)
            running = false
            callbacks.close()
            glReady.countDown()
        } finally {
            // Opening the latch again has no effect on a latch of count 1, but it guarantees
            // start() never sits out the full timeout if the thread exits by another path.
            glReady.countDown()
            // The context is released from this thread before it exits; one left current here
            // would keep dispose's destroy and terminate deferred for good.
            eglDisplay?.let {
                runCatching { EGL14.eglMakeCurrent(it, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT) }
            }
            workerFinished()
        }
    }

    // Builds an ES 2 context with an RGB888 window config, binds a window surface over the codec's
    // input surface, then creates the external texture, shader program and SurfaceTexture that
    // producers draw into; each failing step throws.
    private fun initializeGl(encoderSurface: Surface) {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (display == EGL14.EGL_NO_DISPLAY) {
            error("EGL display is unavailable")
        }
        eglDisplay = display
        val version = IntArray(2)
        // The version array receives the major version at index 0 and the minor at index 1;
        // neither is read afterwards.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            error("eglInitialize failed")
        }

        val configAttributes = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE,
            EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE,
            EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_RED_SIZE,
            8,
            EGL14.EGL_GREEN_SIZE,
            8,
            EGL14.EGL_BLUE_SIZE,
            8,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Requests at most one matching config; a count of 0 means none matched.
        if (
            !EGL14.eglChooseConfig(
                display,
                configAttributes,
                0,
                configs,
                0,
                1,
                count,
                0,
            ) || count[0] <= 0
        ) {
            error("No EGL encoder configuration")
        }

        val contextAttributes = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION,
            2,
            EGL14.EGL_NONE,
        )
        val context = EGL14.eglCreateContext(
            display,
            configs[0],
            EGL14.EGL_NO_CONTEXT,
            contextAttributes,
            0,
        )
        if (context == EGL14.EGL_NO_CONTEXT) {
            error("eglCreateContext failed")
        }
        eglContext = context

        val surface = EGL14.eglCreateWindowSurface(
            display,
            configs[0],
            encoderSurface,
            intArrayOf(EGL14.EGL_NONE),
            0,
        )
        if (surface == EGL14.EGL_NO_SURFACE) {
            error("eglCreateWindowSurface failed")
        }
        eglSurface = surface
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            error("eglMakeCurrent failed")
        }

        // External OES texture, linear filtering, edges clamped; SurfaceTexture later latches
        // producer frames into it.
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        initializeProgram()

        // The buffer size is set to the encoder size so that producers supply frames of
        // width×height.
        surfaceTexture = SurfaceTexture(textureId).also { texture ->
            texture.setDefaultBufferSize(width, height)
            sourceSurface = Surface(texture)
        }
        // Catches any GL error left by the setup calls above.
        checkGl("initialize capture")
    }

    // The vertex shader passes positions through and applies the SurfaceTexture transform to the
    // texture coordinates; the fragment shader samples the external texture. The shaders are
    // deleted in finally, on both success and failure.
    private fun initializeProgram() {
        val vertexShader = compileShader(
            GLES20.GL_VERTEX_SHADER,
            """
            attribute vec4 aPosition;
            attribute vec2 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * vec4(aTexCoord, 0.0, 1.0)).xy;
            }
            """.trimIndent(),
        )
        val fragmentShader = compileShader(
            GLES20.GL_FRAGMENT_SHADER,
            """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES sTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(sTexture, vTexCoord);
            }
            """.trimIndent(),
        )
        try {
            program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, vertexShader)
            GLES20.glAttachShader(program, fragmentShader)
            GLES20.glLinkProgram(program)
            val linked = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            check(linked[0] != 0) {
                "GL program link failed: ${GLES20.glGetProgramInfoLog(program)}"
            }
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
            texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord")
            texMatrixHandle = GLES20.glGetUniformLocation(program, "uTexMatrix")
            // glGetAttribLocation and glGetUniformLocation return -1 for a missing name, so any -1
            // fails setup.
            check(positionHandle >= 0 && texCoordHandle >= 0 && texMatrixHandle >= 0) {
                "GL shader bindings are unavailable"
            }
        } finally {
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
        }
    }

    // Returns the compiled shader id, or deletes the shader and throws with the compile log.
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(shader)
            GLES20.glDeleteShader(shader)
            error("GL shader compilation failed: $log")
        }
        return shader
    }

    // updateTexImage runs before the pacer check, so every available frame is consumed even when
    // it is skipped. The single nanoTime value serves both as the pacer input and as the
    // nanosecond presentation time given to EGL.
    private fun renderFrame(texture: SurfaceTexture) {
        texture.updateTexImage()
        val timestamp = System.nanoTime()
        if (!pacer.shouldPresent(timestamp, keyframes.isPending())) {
            return
        }
        texture.getTransformMatrix(texMatrix)
        checkGl("before frame")
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, texMatrix, 0)
        // The shared buffers are rewound because glVertexAttribPointer reads from their current
        // position.
        GlGeometry.position.position(0)
        GlGeometry.texCoord.position(0)
        GLES20.glVertexAttribPointer(
            positionHandle,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            GlGeometry.position,
        )
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(
            texCoordHandle,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            GlGeometry.texCoord,
        )
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        // Four vertices in a triangle strip form the full-viewport quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        checkGl("draw frame")
        val display = eglDisplay!!
        val surface = eglSurface!!
        // The presentation time must be attached before the swap; if attaching fails,
        // short-circuiting skips the swap and the error ends the GL loop.
        if (
            !EGLExt.eglPresentationTimeANDROID(display, surface, timestamp) ||
            !EGL14.eglSwapBuffers(display, surface)
        ) {
            error("EGL frame submission failed: 0x${EGL14.eglGetError().toString(16)}")
        }
    }

    // glGetError reports one error flag per call, so only the first pending error is checked here.
    private fun checkGl(context: String) {
        val error = GLES20.glGetError()
        check(error == GLES20.GL_NO_ERROR) {
            "$context: GL error 0x${error.toString(16)}"
        }
    }

    // Callable from any thread. Quitting is posted so that listener removal and Looper.quit run on
    // the GL thread; if the GL thread never published a handler, nothing is posted.
    private fun requestGlStop() {
        running = false
        callbacks.close()
        glHandler?.post(::quitGlLooper)
    }

    // Disposes only when the last worker exits after a stop request. If the drain thread ends on
    // its own (2→1) and the GL thread follows (1→0) with no stop pending, resources wait for
    // stop().
    private fun workerFinished() {
        if (workersRemaining.decrementAndGet() == 0 && stopRequested) {
            dispose()
        }
    }

    // Returns true when the thread is absent or finished, and false when called from that thread
    // itself, such as stop() from inside frameSink, where a join would never return. It joins in
    // slices of 1–50 ms: 120 ms left gives join(50), and 0.4 ms left becomes join(1) rather than
    // join(0), which would wait forever.
    private fun joinUntil(thread: Thread?, deadlineNs: Long): Boolean {
        if (thread == null || !thread.isAlive) {
            return true
        }
        if (thread === Thread.currentThread()) {
            return false
        }
        while (thread.isAlive) {
            val remaining = deadlineNs - System.nanoTime()
            if (remaining <= 0) {
                return false
            }
            thread.join((remaining / 1_000_000L).coerceIn(1L, 50L))
        }
        return true
    }

    // Runs on the GL thread via glHandler; detaching the listener first stops any further
    // renderFrame calls.
    private fun quitGlLooper() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        Looper.myLooper()?.quit()
    }

    // The 10_000 µs dequeue timeout makes the loop recheck running about every 10 ms. Every
    // dequeued buffer is released in finally, and a frame reaches frameSink only when
    // callbacks.tryEnter succeeds.
    private fun drain(localCodec: MediaCodec) {
        val buffer = MediaCodec.BufferInfo()
        try {
            while (running) {
                val index = localCodec.dequeueOutputBuffer(buffer, 10_000)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // Rebuilds the parameter sets from csd-0 and csd-1 whenever the output
                        // format changes.
                        parameterSets = readParameterSets(localCodec.outputFormat)
                    }
                    index >= 0 -> {
                        try {
                            val output = localCodec.getOutputBuffer(index)
                            if (output != null && buffer.size > 0) {
                                val payload = readBytes(output, buffer)
                                // Codec-config buffers replace the stored parameter sets and are
                                // not emitted as frames.
                                if (buffer.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                    val annexB = annexB(payload)
                                    if (annexB.isNotEmpty()) parameterSets = annexB
                                } else if (payload.isNotEmpty() && running) {
                                    val keyframe =
                                        buffer.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                                    if (keyframe) keyframes.onKeyframe()
                                    val converted = annexB(payload)
                                    // Keyframes carry the SPS/PPS in front so decoders can start from them.
                                    val encoded = if (keyframe && parameterSets.isNotEmpty()) {
                                        parameterSets + converted
                                    } else {
                                        converted
                                    }
                                    // Falls back to monotonic microseconds when the codec gives no
                                    // positive time: a nanoTime of 5_000_000_000 yields 5_000_000.
                                    val timestamp = if (buffer.presentationTimeUs > 0) {
                                        buffer.presentationTimeUs
                                    } else {
                                        System.nanoTime() / 1_000L
                                    }
                                    // k is the keyframe flag and t is the timestamp in
                                    // microseconds.
                                    val metadata =
                                        "{\"k\":$keyframe,\"t\":$timestamp,\"captureSource\":\"mediaprojection\"}"
                                    if (callbacks.tryEnter()) {
                                        try {
                                            frameSink(encoded, metadata)
                                        } finally {
                                            callbacks.exit()
                                        }
                                    }
                                }
                            }
                        } finally {
                            localCodec.releaseOutputBuffer(index, false)
                        }
                        // End of stream stops the loop after the buffer has been released.
                        if (buffer.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            running = false
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            if (running) Log.e(TAG, "encoder output loop failed generation=$generation", error)
            running = false
        } finally {
            // Whatever ends the loop, the GL thread is told to quit and this worker is uncounted.
            requestGlStop()
            workerFinished()
        }
    }

    // The body runs once. EGL is torn down first, then the codec is stopped and released under
    // codecLock, so that no setParameters call can reach a released codec, and then the surfaces
    // are released. Each step's failure is logged or swallowed so that later steps still run.
    // disposalComplete is set before the callback, so the callback observes isDisposed as true.
    private fun dispose() {
        if (!disposeOnce.compareAndSet(false, true)) return
        running = false
        stopRequested = true
        callbacks.close()
        keyframes.reset()

        runCatching {
            val display = eglDisplay
            if (display != null && display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(
                    display,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT,
                )
                eglSurface?.let { EGL14.eglDestroySurface(display, it) }
                eglContext?.let { EGL14.eglDestroyContext(display, it) }
                EGL14.eglTerminate(display)
            }
        }.onFailure {
            Log.w(TAG, "EGL cleanup failed generation=$generation", it)
        }
        eglSurface = null
        eglContext = null
        eglDisplay = null

        synchronized(codecLock) {
            val localCodec = codec
            codec = null
            if (localCodec != null) {
                runCatching { localCodec.stop() }
                    .onFailure { Log.w(TAG, "MediaCodec stop failed generation=$generation", it) }
                runCatching { localCodec.release() }
                    .onFailure {
                        Log.w(TAG, "MediaCodec release failed generation=$generation", it)
                    }
            }
        }
        inputSurface?.let { runCatching { it.release() } }
        inputSurface = null
        sourceSurface?.let { runCatching { it.release() } }
        sourceSurface = null
        surfaceTexture?.let { runCatching { it.release() } }
        surfaceTexture = null
        parameterSets = ByteArray(0)
        disposalComplete = true

        disposedCallback?.let { callback ->
            runCatching { callback(this) }.onFailure {
                Log.w(TAG, "retired callback failed generation=$generation", it)
            }
        }
        disposedCallback = null
    }

    // Concatenates csd-0 and then csd-1, each given a start code if it lacks one; a missing key is
    // skipped, and with both missing the result is empty.
    private fun readParameterSets(format: MediaFormat): ByteArray =
        listOf("csd-0", "csd-1").fold(ByteArray(0)) { result, key ->
            format.getByteBuffer(key)?.let { value -> result + annexB(readBytes(value)) }
                ?: result
        }

    // Works on a duplicate, so the codec buffer's position and limit are left untouched. With
    // info, it copies the window [offset, offset+size), e.g. offset 0 and size 1200 give 1200
    // bytes; without info, it copies what remains from the current position.
    private fun readBytes(buffer: ByteBuffer, info: MediaCodec.BufferInfo? = null): ByteArray {
        val duplicate = buffer.duplicate()
        info?.let {
            duplicate.position(it.offset)
            duplicate.limit(it.offset + it.size)
        }
        return ByteArray(duplicate.remaining()).also(duplicate::get)
    }

    // Returns the payload unchanged if it already begins with an Annex B start code.
    private fun annexB(payload: ByteArray): ByteArray {
        // Recognizes a 3-byte (00 00 01) or 4-byte (00 00 00 01) prefix; otherwise a 4-byte code
        // is prepended, e.g. [5, 9] becomes [0, 0, 0, 1, 5, 9]. Payloads shorter than 4 bytes are
        // always prefixed.
        if (payload.size >= 4 &&
            payload[0].toInt() == 0 &&
            payload[1].toInt() == 0 &&
            (
                payload[2].toInt() == 1 ||
                    (payload[2].toInt() == 0 && payload[3].toInt() == 1)
                )
        ) {
            return payload
        }
        return START_CODE + payload
    }

    // Direct, native-order buffers shared by every instance; GL reads vertex data from these
    // without copying them first.
    object GlGeometry {
        private fun floatBufferOf(vararg values: Float): FloatBuffer {
            val buffer = ByteBuffer.allocateDirect(values.size * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
            buffer.put(values)
            buffer.position(0)
            return buffer
        }

        /**
         * Corners (-1,-1), (1,-1), (-1,1), (1,1) in strip order cover the clip space, and texCoord
         * maps them to the 0..1 texture range in the same order.
         */
        val position: FloatBuffer = floatBufferOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
        val texCoord: FloatBuffer = floatBufferOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    }

    // Both timeouts are in milliseconds; START_CODE is the 4-byte Annex B prefix; NEXT_GENERATION
    // hands out instance generation numbers.
    companion object {
        private const val TAG = "quillbox.desk.encoder"
        private const val START_TIMEOUT_MS = 2_000L
        private const val STOP_TIMEOUT_MS = 2_000L
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
        private val NEXT_GENERATION = AtomicInteger(1)
    }
}

package com.jaldato;

/**
 * Platform-specific screen-capture backend.
 *
 * <p>The screen-sharing service only ever talks to this interface; the
 * actual pixel source is supplied per platform.
 */
public interface DeskCapturerBackend {
    /** Start capturing as the JSON config asks. */
    String start(String configJSON);

    /** Composite a synthetic cursor into the captured frames. */
    void setCompositeCursor(boolean enable);

    /**
     * Apply a new capture frame rate + bitrate.
     */
    void setFrameRate(int fps);
    /**
     * This is the bitrate half of the frame rate and bitrate pair described above, given in
     * kilobits per second.
     */
    void setBitrate(int kbps);

    /**
     * Request a stream refresh.
     */
    void requestRefresh(long target);

    /**
     * Switch the capture resolution + frame rate mid-stream.
     */
    void setResolution(int width, int height, int fps);

    /** Tell the encoder to emit a keyframe on the next encode call. */
    void requestKeyframe();

    /** Enumerate available displays. */
    String listDisplays();

    /** Request a specific video codec for the capture+encode pipeline. */
    void setCodec(String codec);

    /**
     * Ends the capture started by start(configJSON).
     */
    void stop();
}

package com.jaldato;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mutable, thread-safe target frame rate; valid values are 1 to 60.
 */
public final class DeskFrameRate {

    private final AtomicInteger target;

    public DeskFrameRate(int initial) {
        this.target = new AtomicInteger(validate(initial));
    }

    /**
     * Out-of-range input such as 0 or 61 is not clamped; it is refused with IllegalArgumentException.
     */
    private int validate(int fps) {
        if (fps < 1 || fps > 60) {
            throw new IllegalArgumentException("unsupported frame rate: " + fps);
        }
        return fps;
    }

    public int getFps() {
        return target.get();
    }

    public void setFps(int fps) {
        target.set(validate(fps));
    }
}

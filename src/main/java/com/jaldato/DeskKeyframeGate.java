package com.jaldato;

/**
 * One-keyframe-outstanding gate.
 *
 * Exactly one keyframe request may be outstanding at a time: a new request
 * goes through only if nothing is pending. onKeyframe clears.
 */
public final class DeskKeyframeGate {

    private final Object lock = new Object();

    private boolean pending;

    public boolean isPending() {
        synchronized (lock) {
            return pending;
        }
    }

    public void onKeyframe() {
        synchronized (lock) {
            pending = false;
        }
    }

    public void reset() {
        synchronized (lock) {
            pending = false;
        }
    }

    /** @return true if the caller should request a keyframe now. False = collapse. */
    public boolean tryRequest() {
        // Check and set happen under one lock, so of two concurrent callers only one gets true.
        synchronized (lock) {
            if (pending) return false;
            pending = true;
            return true;
        }
    }
}

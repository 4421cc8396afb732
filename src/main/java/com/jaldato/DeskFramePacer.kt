package com.jaldato

/** Paces frame presentation to the configured frame rate. */
class DeskFramePacer(private val frameRate: DeskFrameRate) {
    private var scheduledFps = 0
    private var nextDueNs = 0L

    /** Returns whether a frame should be presented at [nowNs]; [force] always presents. */
    fun shouldPresent(nowNs: Long, force: Boolean = false): Boolean {
        if (force) return true

        val fps = frameRate.fps
        val periodNs = 1_000_000_000L / fps
        // The first call, or any rate change, presents at once and restarts the schedule.
        if (scheduledFps != fps) {
            scheduledFps = fps
            nextDueNs = nowNs + periodNs
            return true
        }
        if (nowNs < nextDueNs) return false

        nextDueNs += periodNs
        // When more than one period behind, resync instead of presenting a burst of catch-up
        // frames.
        if (nextDueNs <= nowNs) nextDueNs = nowNs + periodNs
        return true
    }
}

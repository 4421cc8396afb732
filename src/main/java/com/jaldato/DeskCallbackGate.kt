package com.jaldato

/** Admits listener callbacks until closed and tracks how many are still in flight. */
class DeskCallbackGate {
    private val lock = Object()
    private var accepting = true
    private var inFlight = 0

    fun tryEnter(): Boolean = synchronized(lock) {
        if (!accepting) {
            false
        } else {
            inFlight += 1
            true
        }
    }

    fun exit() = synchronized(lock) {
        // An exit without a matching successful tryEnter throws IllegalStateException.
        check(inFlight > 0) { "callback admission was not entered" }
        inFlight -= 1
        if (inFlight == 0) {
            lock.notifyAll()
        }
    }

    /** Stops new admissions and wakes waiters if no callback is in flight. */
    fun close() = synchronized(lock) {
        accepting = false
        if (inFlight == 0) {
            lock.notifyAll()
        }
    }

    /** Waits until no callback is in flight; returns false once [clock] reaches the [timeoutNs] deadline. */
    fun awaitQuiescent(timeoutNs: Long, clock: () -> Long = System::nanoTime): Boolean = synchronized(lock) {
        // Rechecks after every wake, because a wait can end early or spuriously.
        while (inFlight != 0) {
            // timeoutNs is an absolute deadline on clock's scale, not a duration.
            val remainingNs = timeoutNs - clock()
            if (remainingNs <= 0) return false
            // Object.wait takes millis plus 0..999_999 nanos; for example, 2_500_000 ns remaining
            // waits 2 ms plus 500_000 ns.
            val waitMilliseconds = remainingNs / 1_000_000L
            val waitNanoseconds =
                (remainingNs % 1_000_000L).toInt()
            lock.wait(waitMilliseconds, waitNanoseconds)
        }
        true
    }

    fun isQuiescent(): Boolean = synchronized(lock) { !accepting && inFlight == 0 }
}

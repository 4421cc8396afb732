package com.jaldato;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gates, pacer and frame rate that desk hosting's encoder rests on. */
public class DeskRulesTest {
    private static final long MS = 1_000_000L;

    @Test
    public void keyframeGateAllowsOneOutstandingRequest() {
        DeskKeyframeGate gate = new DeskKeyframeGate();
        assertTrue(gate.tryRequest());
        assertFalse(gate.tryRequest());
        gate.onKeyframe();
        assertTrue(gate.tryRequest());
        gate.reset();
        assertFalse(gate.isPending());
    }

    @Test
    public void callbackGateClosesAndDrains() {
        DeskCallbackGate gate = new DeskCallbackGate();
        assertTrue(gate.tryEnter());
        gate.close();
        assertFalse(gate.tryEnter());
        assertFalse(gate.isQuiescent());
        // The deadline has passed while a callback is still in flight.
        assertFalse(gate.awaitQuiescent(5, () -> 10L));
        gate.exit();
        assertTrue(gate.isQuiescent());
        assertTrue(gate.awaitQuiescent(5, () -> 10L));
        assertThrows(IllegalStateException.class, gate::exit);
    }

    @Test
    public void pacerPresentsOncePerPeriodAndResyncs() {
        DeskFrameRate rate = new DeskFrameRate(10);
        DeskFramePacer pacer = new DeskFramePacer(rate);
        assertTrue(pacer.shouldPresent(0, false));
        assertFalse(pacer.shouldPresent(50 * MS, false));
        assertTrue(pacer.shouldPresent(50 * MS, true));
        assertTrue(pacer.shouldPresent(100 * MS, false));
        // Far behind: one frame, then the schedule restarts from now instead of a burst.
        assertTrue(pacer.shouldPresent(1000 * MS, false));
        assertFalse(pacer.shouldPresent(1050 * MS, false));
        // A rate change presents at once.
        rate.setFps(20);
        assertTrue(pacer.shouldPresent(1060 * MS, false));
    }

    @Test
    public void frameRateRefusesOutOfRange() {
        assertThrows(IllegalArgumentException.class, () -> new DeskFrameRate(0));
        DeskFrameRate rate = new DeskFrameRate(60);
        assertThrows(IllegalArgumentException.class, () -> rate.setFps(61));
        assertTrue(rate.getFps() == 60);
    }
}

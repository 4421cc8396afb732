package com.jaldato;

import org.robolectric.util.ReflectionHelpers;

/** Test support: process-wide state back to a fresh start. */
final class Fresh {
    private Fresh() {
    }

    /**
     * The holder outlives a test, but Robolectric's clock and application do not: its throttle
     * window and context start again, as in a new process.
     */
    static void holder() {
        ReflectionHelpers.setStaticField(TsBridgeHolder.class, "emitLastDeliverMs", 0L);
        ReflectionHelpers.setStaticField(TsBridgeHolder.class, "emitScheduled", false);
        ReflectionHelpers.setStaticField(TsBridgeHolder.class, "emitLatest", null);
        ReflectionHelpers.setStaticField(TsBridgeHolder.class, "appContext", null);
        ReflectionHelpers.setStaticField(DeskConsentController.class, "pending", false);
        DeskStreamHostService.Companion.setCapturerRegistered(false);
    }
}

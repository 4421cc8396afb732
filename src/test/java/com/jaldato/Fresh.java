package com.jaldato;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/** Test support: process-wide state back to a fresh start, and a TUN that Robolectric can build. */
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

    /** VpnService.Builder parses addresses with Android's libcore; establish gives a file's descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunBuilder {
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** Hands the TUN's descriptor number over as the core would take it. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunFd extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }
}

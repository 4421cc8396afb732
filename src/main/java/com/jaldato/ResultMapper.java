package com.jaldato;

import java.net.InetAddress;

import kotlin.jvm.functions.Function1;

/**
 * Maps an address to its text for BridgeSetup's joins: kind 1 a resolved host, kind 2 a system
 * DNS server.
 */
final class ResultMapper implements Function1<InetAddress, CharSequence> {
    private final int kind;

    ResultMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(InetAddress address) {
        switch (kind) {
            case 1:
                return BridgeSetup.callToHostText(address);
            case 2:
                return BridgeSetup.callToSystemHostText(address);
            default:
                throw new IllegalStateException("unknown mapper kind " + kind);
        }
    }
}

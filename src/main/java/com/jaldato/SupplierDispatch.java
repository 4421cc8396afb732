package com.jaldato;

import kotlin.jvm.functions.Function0;

/**
 * Supplier hook behind BridgeSetup's entry points; kind 1 lists the network interfaces.
 */
final class SupplierDispatch implements Function0<String> {
    private final int kind;

    SupplierDispatch(int kind) {
        this.kind = kind;
    }

    @Override
    public String invoke() {
        switch (kind) {
            case 1:
                return BridgeSetup.callListInterfaces();
            default:
                throw new IllegalStateException("unknown supplier kind " + kind);
        }
    }
}

package com.jaldato;

/**
 * Background task behind BridgeSetup's entry points; kind 0 preloads the DNS of a host.
 */
final class StringTask implements Runnable {
    private final String value;
    private final int kind;

    StringTask(String value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                BridgeSetup.callPreloadDNSForHost(value);
                break;
            default:
                throw new IllegalStateException("unknown task kind " + kind);
        }
    }
}

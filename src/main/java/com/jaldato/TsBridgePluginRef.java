package com.jaldato;

/**
 * Mutable holder for the current {@link TsBridgePlugin} instance.
 */
final class TsBridgePluginRef {
    /**
     * No synchronization. The value stays null until setInstance is called.
     */
    private TsBridgePlugin instance;

    public TsBridgePluginRef() {
    }

    public final TsBridgePlugin getInstance() {
        return instance;
    }

    public final void setInstance(TsBridgePlugin instance) {
        this.instance = instance;
    }
}

package com.jaldato;

/**
 * Each inject call receives one event encoded as a JSON string.
 */
public interface DeskHIDBackend {

    /**
     * Inject an input event or perform a control action.
     *
     * @param signalJson the event as a JSON string.
     */
    void inject(String signalJson);
}

/*
 * Receives each input event as a string to inject; it is registered through
 * Bridge.setDeskHIDInjector.
 */
package com.jaldato.tsbridge;

public interface DeskHIDInjector {
    void inject(String eventJSON);
}

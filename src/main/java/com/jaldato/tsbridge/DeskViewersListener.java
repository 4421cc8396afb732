/*
 * Callback that receives the current viewers as one string; it is registered through
 * Bridge.setDeskViewersListener.
 */
package com.jaldato.tsbridge;

public interface DeskViewersListener {
    void onDeskViewers(String viewersJSON);
}

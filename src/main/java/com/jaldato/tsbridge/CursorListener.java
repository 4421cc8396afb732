/*
 * Callback that receives cursor updates as one string; it is registered through
 * Bridge.setCursorListener.
 */
package com.jaldato.tsbridge;

public interface CursorListener {
    void onCursor(String cursorJSON);
}

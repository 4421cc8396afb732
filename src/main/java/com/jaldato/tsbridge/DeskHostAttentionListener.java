/*
 * Callback that receives a host attention level as a string; it is registered through
 * Bridge.setDeskHostAttentionListener.
 */
package com.jaldato.tsbridge;

public interface DeskHostAttentionListener {
    void onDeskHostAttention(String level);
}

/*
 * Callback that receives status updates as one string; it is registered through
 * Bridge.setListener.
 */
package com.jaldato.tsbridge;

public interface StatusListener {
    void onStatus(String statusJSON);
}

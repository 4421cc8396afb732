/*
 * Frame sink that is started, fed frame bytes and metadata for each session, and reports its
 * capabilities as a string.
 */
package com.jaldato.tsbridge;

public interface DeskStreamSink {
    String  start(String configJSON);
    void    stop();
    boolean submitFrame(int sessionID, byte[] data, String metaJSON);
    String  capabilities();
}

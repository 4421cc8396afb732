/*
 * Audio capture contract: start with a config string, stop, and change the bitrate in kbps.
 */
package com.jaldato.tsbridge;

public interface DeskAudioCapturer {
    String start(String configJSON);
    void stop();
    void setBitrate(int kbps);
}

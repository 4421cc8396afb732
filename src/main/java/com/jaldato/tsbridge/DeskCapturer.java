/*
 * Screen capture contract that extends the audio capturer, so one implementation can serve both
 * setDeskCapturer and setDeskAudioCapturer. It declares start, stop and setBitrate again.
 */
package com.jaldato.tsbridge;

public interface DeskCapturer extends DeskAudioCapturer {
    String start(String configJSON);
    void stop();

    String listDisplays();
    void setFrameRate(int hz);
    void setCodec(String codec);

    void setCompositeCursor(boolean on);


    void setResolution(int targetWidth, int targetHeight, int scalePct);

    void requestKeyframe();

    void requestRefresh(long displayID);

    void setBitrate(int kbps);
}

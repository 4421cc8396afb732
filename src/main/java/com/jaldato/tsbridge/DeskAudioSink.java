/*
 * Audio playback sink that is started and stopped, and fed encoded packets for each session with a
 * duration and sequence number.
 */
package com.jaldato.tsbridge;

public interface DeskAudioSink {
    String start(String configJSON);
    void stop();
    void submitAudio(int sessionID, byte[] opusBytes, int durationUs, int seq);
    String stats(int sessionID);
}

/*
 * Packet exchange registered through Bridge.setPacketFlow: it reads up to maxPackets, writes a
 * base64 joined batch, and closes.
 */
package com.jaldato.tsbridge;

public interface PacketFlow {
    String readPackets(int maxPackets);
    void   writePackets(String b64JoinedBatch);
    void   close();
}

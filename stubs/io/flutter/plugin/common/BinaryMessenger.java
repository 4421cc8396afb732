// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served by the registries).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means the channel has no handler or the method is not implemented. */
        void reply(ByteBuffer reply);
    }
}

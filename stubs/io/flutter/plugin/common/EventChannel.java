// Stand-in for Flutter's EventChannel: "listen" and "cancel" calls from Dart reach the stream
// handler; each event goes back to Dart as a success envelope on the same channel.
package io.flutter.plugin.common;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = JSONMethodCodec.INSTANCE.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        // This sink keeps sending after a cancel, unlike Flutter, whose sink drops
                        // events once its stream has been cancelled or replaced.
                        messenger.send(name, JSONMethodCodec.INSTANCE.encodeSuccessEnvelope(event), null);
                    }
                });
            } else if ("cancel".equals(call.method)) {
                // onCancel runs even when no listen is active, whereas Flutter replies with an
                // error in that case.
                handler.onCancel(call.arguments);
            } else {
                reply.reply(null);
                return;
            }
            reply.reply(JSONMethodCodec.INSTANCE.encodeSuccessEnvelope(null));
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}

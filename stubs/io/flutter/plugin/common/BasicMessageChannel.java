// Stand-in for the Flutter engine: a named channel of plain messages encoded with a MessageCodec,
// used by pigeon-generated APIs. The handler's reply is encoded with the same codec; a handler
// that throws answers an empty (null) reply.
package io.flutter.plugin.common;

import io.flutter.Log;

public final class BasicMessageChannel<T> {
    private static final String TAG = "BasicMessageChannel#";

    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        send(message, null);
    }

    /** Sends message to the Dart side; callback (may be null) gets the decoded reply. */
    public void send(T message, Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null : reply -> {
            T decoded;
            try {
                decoded = reply == null ? null : codec.decodeMessage(reply);
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to decode the reply", e);
                return;
            }
            callback.reply(decoded);
        });
    }

    /** Sets the handler of messages from Dart; null unregisters it. */
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            try {
                handler.onMessage(codec.decodeMessage(message), answer -> reply.reply(codec.encodeMessage(answer)));
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to handle message", e);
                reply.reply(null);
            }
        });
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}

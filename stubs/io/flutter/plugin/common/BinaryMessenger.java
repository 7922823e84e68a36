// Stand-in for the Flutter engine: the byte-level channel between the platform side and Dart.
// Messages are ByteBuffers; a null reply means "no handler / not implemented".
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Sends a message to the Dart side without waiting for a reply. */
    void send(String channel, ByteBuffer message);

    /** Sends a message to the Dart side; callback (may be null) receives the reply. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets the platform-side handler for messages from Dart on channel; null unregisters. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}

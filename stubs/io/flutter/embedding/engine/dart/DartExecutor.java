// Stand-in for the Flutter engine: the messenger between the platform side and Dart, all in
// process and synchronous on the calling thread. Platform handlers are set with
// setMessageHandler; Dart handlers are set by DartSide. A message for a channel without a
// handler gets a null reply. Buffers are handed on as read-only views starting at position 0; a
// buffer whose position is not 0 is taken as written up to its position, as Flutter's engine does.
package io.flutter.embedding.engine.dart;

import io.flutter.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";

    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    public DartExecutor() {}

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Platform to Dart. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            platformHandlers.remove(channel);
        } else {
            platformHandlers.put(channel, handler);
        }
    }

    /** Dart to platform; used by DartSide. */
    void sendToPlatform(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(platformHandlers.get(channel), channel, message, callback);
    }

    void setDartHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
    }

    void removeDartHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.remove(channel, handler);
    }

    private static void deliver(BinaryMessageHandler handler, String channel, ByteBuffer message,
            BinaryReply callback) {
        OnceReply reply = new OnceReply(channel, callback);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(readable(message), reply);
        } catch (RuntimeException e) {
            Log.e(TAG, "Uncaught exception in the message handler of " + channel, e);
            if (!reply.done.get()) {
                reply.reply(null);
            }
        }
    }

    /** A view of message from position 0, little-endian; null stays null. */
    static ByteBuffer readable(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer view = message.duplicate();
        if (view.position() != 0) {
            view.flip();
        }
        return view.asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Passes the first reply on to callback; a second reply is an error, as in Flutter. */
    private static final class OnceReply implements BinaryReply {
        private final String channel;
        private final BinaryReply callback;
        final AtomicBoolean done = new AtomicBoolean(false);

        OnceReply(String channel, BinaryReply callback) {
            this.channel = channel;
            this.callback = callback;
        }

        @Override
        public void reply(ByteBuffer reply) {
            if (!done.compareAndSet(false, true)) {
                throw new IllegalStateException("Reply already submitted on " + channel);
            }
            if (callback != null) {
                callback.reply(readable(reply));
            }
        }
    }
}

// Stand-in for the Flutter engine: a named stream of events to Dart. Dart sends the method calls
// "listen" and "cancel" on the channel; while listening, the platform sends each event as a
// success envelope, each error as an error envelope and the end of the stream as a null message.
// A second "listen" cancels the first sink; a sink that is no longer active sends nothing.
package io.flutter.plugin.common;

import io.flutter.Log;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {
    private static final String TAG = "EventChannel#";

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    /**
     * Flutter's EventChannel also has a constructor that takes a BinaryMessenger.TaskQueue to run
     * the handler on, but this stub has none.
     */
    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** Sets the handler of listen/cancel requests from Dart; null unregisters it. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new StreamRequests(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class StreamRequests implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private final AtomicReference<Sink> activeSink = new AtomicReference<>();

        StreamRequests(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            if (call.method.equals("listen")) {
                onListen(call.arguments, reply);
            } else if (call.method.equals("cancel")) {
                onCancel(call.arguments, reply);
            } else {
                reply.reply(null);
            }
        }

        private void onListen(Object arguments, BinaryMessenger.BinaryReply reply) {
            Sink sink = new Sink(activeSink);
            Sink previous = activeSink.getAndSet(sink);
            if (previous != null) {
                try {
                    handler.onCancel(null);
                } catch (RuntimeException e) {
                    Log.e(TAG + name, "Failed to close the previous event stream", e);
                }
            }
            try {
                handler.onListen(arguments, sink);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                activeSink.compareAndSet(sink, null);
                Log.e(TAG + name, "Failed to open event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }

        private void onCancel(Object arguments, BinaryMessenger.BinaryReply reply) {
            Sink previous = activeSink.getAndSet(null);
            if (previous == null) {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                return;
            }
            try {
                handler.onCancel(arguments);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                Log.e(TAG + name, "Failed to close event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }
    }

    private final class Sink implements EventSink {
        private final AtomicReference<Sink> activeSink;
        private final AtomicBoolean ended = new AtomicBoolean(false);

        Sink(AtomicReference<Sink> activeSink) {
            this.activeSink = activeSink;
        }

        private boolean inactive() {
            return ended.get() || activeSink.get() != this;
        }

        @Override
        public void success(Object event) {
            if (inactive()) {
                return;
            }
            messenger.send(name, codec.encodeSuccessEnvelope(event));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (inactive()) {
                return;
            }
            messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void endOfStream() {
            // An inactive sink is not marked ended here, whereas Flutter sets the ended flag
            // before it checks the active sink; either way, nothing is sent.
            if (activeSink.get() != this || ended.getAndSet(true)) {
                return;
            }
            messenger.send(name, null);
        }
    }
}

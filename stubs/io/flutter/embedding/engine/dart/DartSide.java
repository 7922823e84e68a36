// Stand-in for the Flutter engine (exists only in the stand-in): plays the Dart side of the
// channels, for tests and command-line starts. It invokes platform methods, listens to event
// channels and sends basic messages with the standard codecs, calling back on the thread that
// answers (synchronously for handlers that reply at once, later for handlers that reply later).
package io.flutter.embedding.engine.dart;

import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import java.io.Closeable;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DartSide {
    private static final String TAG = "DartSide";
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    private final DartExecutor executor;

    public DartSide(FlutterEngine engine) {
        this(engine.getDartExecutor());
    }

    public DartSide(DartExecutor executor) {
        this.executor = executor;
    }

    /**
     * Calls method on the platform handler of channel. result (may be null) gets success, error,
     * or notImplemented when the reply is empty or no handler is registered.
     */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        ByteBuffer message = CODEC.encodeMethodCall(new MethodCall(method, arguments));
        executor.sendToPlatform(channel, message, reply -> {
            if (result != null) {
                deliverEnvelope(reply, result);
            }
        });
    }

    /**
     * Subscribes to the event channel: each event, error and end of stream reaches events. An
     * error answer to "listen" reaches events.error, and so does a missing stream handler (code
     * "MissingPluginException"). Closing the result unsubscribes and sends "cancel"; closing twice
     * does nothing.
     */
    public Closeable listen(String channel, Object arguments, EventChannel.EventSink events) {
        BinaryMessenger.BinaryMessageHandler handler = (message, reply) -> {
            if (message == null) {
                events.endOfStream();
                return;
            }
            Object event;
            try {
                event = CODEC.decodeEnvelope(message);
            } catch (FlutterException e) {
                events.error(e.code, e.getMessage(), e.details);
                return;
            }
            events.success(event);
        };
        executor.setDartHandler(channel, handler);
        ByteBuffer listen = CODEC.encodeMethodCall(new MethodCall("listen", arguments));
        executor.sendToPlatform(channel, listen, reply -> {
            if (reply == null) {
                events.error("MissingPluginException", "No stream handler on channel " + channel, null);
                return;
            }
            try {
                CODEC.decodeEnvelope(reply);
            } catch (FlutterException e) {
                events.error(e.code, e.getMessage(), e.details);
            }
        });
        AtomicBoolean closed = new AtomicBoolean(false);
        return () -> {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            executor.removeDartHandler(channel, handler);
            ByteBuffer cancel = CODEC.encodeMethodCall(new MethodCall("cancel", arguments));
            executor.sendToPlatform(channel, cancel, reply -> {
                if (reply == null) {
                    return;
                }
                try {
                    CODEC.decodeEnvelope(reply);
                } catch (FlutterException e) {
                    Log.w(TAG, "cancel on " + channel + " failed: " + e.code + " " + e.getMessage());
                }
            });
        };
    }

    /** Sends message on a basic message channel; reply (may be null) gets the decoded answer. */
    public <T> void send(String channel, T message, MessageCodec<T> codec, BasicMessageChannel.Reply<T> reply) {
        executor.sendToPlatform(channel, codec.encodeMessage(message), answer -> {
            if (reply != null) {
                reply.reply(answer == null ? null : codec.decodeMessage(answer));
            }
        });
    }

    private static void deliverEnvelope(ByteBuffer reply, MethodChannel.Result result) {
        if (reply == null) {
            result.notImplemented();
            return;
        }
        Object value;
        try {
            value = CODEC.decodeEnvelope(reply);
        } catch (FlutterException e) {
            result.error(e.code, e.getMessage(), e.details);
            return;
        }
        result.success(value);
    }
}

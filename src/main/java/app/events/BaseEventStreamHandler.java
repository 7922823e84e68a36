/*
 * Holds the Flutter event sink; onCancel clears it, so senders must null-check it before sending.
 */
package app.events;

import io.flutter.plugin.common.EventChannel;

public abstract class BaseEventStreamHandler implements EventChannel.StreamHandler {

    public EventChannel.EventSink sink;

    @Override
    public final void onCancel(Object arguments) {
        this.sink = null;
    }
}

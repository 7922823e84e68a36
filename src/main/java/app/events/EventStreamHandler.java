/*
 * Stores the sink given on listen; BrightnessObserver sends through it while it is set.
 */
package app.events;

import io.flutter.plugin.common.EventChannel;

public final class EventStreamHandler extends BaseEventStreamHandler {

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        this.sink = events;
    }
}

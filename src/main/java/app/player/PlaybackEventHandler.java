/*
 * Connects a Flutter event channel to MainActivity: on listen it stores the sink in the activity's
 * eventSink field, and on cancel it clears it. Senders such as PositionReporter null-check that
 * field before each event.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;

import ma.digivibes.hotplayer.MainActivity;

public final class PlaybackEventHandler implements EventChannel.StreamHandler {
    public final MainActivity activity;

    public PlaybackEventHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(Object arguments) {
        this.activity.eventSink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        this.activity.eventSink = events;
    }
}

/*
 * A task that reposts itself on the activity's main handler every 500 ms, samples the player's
 * position and buffer, and sends them as a "playing" event through the activity's eventSink. Each
 * run reads lastFrameTimeMs, player, eventSink and the duration afresh from MainActivity.
 */
package app.player;

import androidx.media3.common.Player;

import io.flutter.plugin.common.EventChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import ma.digivibes.hotplayer.MainActivity;

public final class PositionReporter implements Runnable {
    public final MainActivity activity;

    public PositionReporter(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        long currentTimeMillis = System.currentTimeMillis();
        MainActivity mainActivity = this.activity;
        long elapsed = currentTimeMillis - mainActivity.lastFrameTimeMs;
        long durationMs = mainActivity.getDurationMs();
        Player player = mainActivity.player;
        long currentPosition = player != null ? player.getCurrentPosition() : 0L;
        long bufferedPosition = player != null ? player.getBufferedPosition() : 0L;
        // Both values are capped at the duration: a position of 61000 with a duration of 60000
        // reports 60000, and a missing player reports 0.
        long clampedPosition = Math.min(currentPosition, durationMs);
        long clampedBuffered = Math.min(bufferedPosition, durationMs);
        // Events go out only within 2000 ms of lastFrameTimeMs, but the repost below is
        // unconditional, so the task keeps running silently afterward.
        if (elapsed < 2000) {
            EventChannel.EventSink eventSink = mainActivity.eventSink;
            if (eventSink != null) {
                eventSink.success(MapsKt.mapOf(TuplesKt.to("eventType", "playing"), TuplesKt.to("currentPosition", clampedPosition), TuplesKt.to("bufferedPosition", clampedBuffered), TuplesKt.to("duration", durationMs)));
            }
        }
        mainActivity.mainHandler.postDelayed(this, 500L);
    }
}

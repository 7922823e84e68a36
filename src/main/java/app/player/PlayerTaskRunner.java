/*
 * Runs one of four actions on the VlcPlayer owner, chosen by kind. Kinds 0 to 2 stop the current
 * libVLC player, if there is one, and restart playback through setDataSource from
 * different positions; any other kind sends the current subtitle tracks to Flutter. The stop comes
 * before the restart so the old playback is halted first, and a null player still gets a restart.
 */
package app.player;

import io.flutter.plugin.common.EventChannel;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerTaskRunner implements Runnable {
    public final int kind;
    public final VlcPlayer owner;

    public PlayerTaskRunner(VlcPlayer vlcPlayer, int kind) {
        this.kind = kind;
        this.owner = vlcPlayer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                VlcPlayer vlcPlayer = this.owner;
                MediaPlayer mediaPlayer = vlcPlayer.player;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                // Retry path: resumes at lastRetryPosition and is the only kind that also passes
                // retryFraction.
                vlcPlayer.setDataSource(vlcPlayer.lastRetryPosition, false, vlcPlayer.retryFraction);
                break;
            case 1:
                VlcPlayer vlcPlayer2 = this.owner;
                MediaPlayer mediaPlayer2 = vlcPlayer2.player;
                if (mediaPlayer2 != null) {
                    mediaPlayer2.stop();
                }
                vlcPlayer2.setDataSource(vlcPlayer2.startPosition, false, -1f);
                break;
            case 2:
                VlcPlayer vlcPlayer3 = this.owner;
                // Read before stop so it reflects the playback being replaced; with isLive
                // the restart begins at 0 instead.
                long currentPosition = vlcPlayer3.isLive ? 0L : vlcPlayer3.getCurrentPosition();
                MediaPlayer mediaPlayer3 = vlcPlayer3.player;
                if (mediaPlayer3 != null) {
                    mediaPlayer3.stop();
                }
                vlcPlayer3.setDataSource(currentPosition, false, -1f);
                break;
            default:
                VlcPlayer vlcPlayer4 = this.owner;
                MediaPlayer mediaPlayer4 = vlcPlayer4.player;
                // No event is sent unless there is both a player and a listening sink.
                if (mediaPlayer4 != null) {
                    EventChannel.EventSink eventSink = vlcPlayer4.eventSink();
                    if (eventSink != null) {
                        eventSink.success(MapsKt.mapOf(TuplesKt.to("eventType", "textTracks"), TuplesKt.to("textTracks", vlcPlayer4.buildSpuTracks(mediaPlayer4, vlcPlayer4.getMediaTracks()))));
                    }
                }
                break;
        }
    }
}

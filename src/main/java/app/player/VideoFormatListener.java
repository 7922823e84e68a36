/*
 * Stores the wall-clock time in milliseconds on the shared activity each time the video renderer
 * reports a new input format; the format arguments are ignored.
 */
package app.player;

import media.Format;

import android.media.MediaFormat;

import video.VideoRendererEventListener;

import ma.digivibes.hotplayer.MainActivity;

public final class VideoFormatListener implements VideoRendererEventListener {
  public final MainActivity activity;

  public VideoFormatListener(MainActivity paramMainActivity) {
    activity = paramMainActivity;
  }

  @Override
  public final void onVideoInputFormatChanged(long paramLong1, long paramLong2, Format paramFormat, MediaFormat paramMediaFormat) {
    long l = System.currentTimeMillis();
    activity.lastVideoFrameMillis = l;
  }
}

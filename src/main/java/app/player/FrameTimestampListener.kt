/*
 * Records in MainActivity.lastFrameTimeMs the wall-clock time of the most recent frame about to be
 * rendered.
 */
package app.player

import android.media.MediaFormat
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import ma.digivibes.hotplayer.MainActivity

/** Stores the current time in the activity whenever a video frame is about to be rendered. */
@OptIn(UnstableApi::class)
class FrameTimestampListener(private val activity: MainActivity) : VideoFrameMetadataListener {
    override fun onVideoFrameAboutToBeRendered(
        presentationTimeUs: Long,
        releaseTimeNs: Long,
        format: Format,
        mediaFormat: MediaFormat?,
    ) {
        // Wall-clock milliseconds are stored. The frame's presentation and release times are
        // ignored, so the value only tells when the last frame was handled.
        activity.lastFrameTimeMs = System.currentTimeMillis()
    }
}

/*
 * Relays libVLC media and video-output callbacks to one VlcPlayer: changed titles go to its event
 * sink, and each new video layout becomes a display size.
 */
package app.player

import android.net.Uri
import org.videolan.libvlc.interfaces.IMedia
import org.videolan.libvlc.interfaces.IVLCVout

internal class VlcPlayerListener(private val player: VlcPlayer) : IMedia.EventListener,
    IVLCVout.OnNewVideoLayoutListener {

    override fun onEvent(event: IMedia.Event) {
        if (event.type == IMedia.Event.MetaChanged) {
            val media = player.media ?: return

            val fileName = player.url?.let { Uri.parse(it).lastPathSegment }
            var title: String? = media.getMeta(IMedia.Meta.NowPlaying, true)
            // NowPlaying is preferred; a Title equal to the URL's last path segment is dropped, so
            // a bare file name is never reported.
            if (title == null) {
                title = media.getMeta(IMedia.Meta.Title, true)
                if (title == fileName) title = null
            }
            if (title == null) return

            // lastTitle holds the last title sent, so repeated events with the same title emit
            // nothing.
            if (title != player.lastTitle) {
                player.lastTitle = title
                player.eventSink()?.success(mapOf("eventType" to "metaData", "title" to title))
            }
        }
    }

    override fun onNewVideoLayout(
        vout: IVLCVout?,
        width: Int,
        height: Int,
        visibleWidth: Int,
        visibleHeight: Int,
        sarNum: Int,
        sarDen: Int
    ) {
        var w = width
        if (visibleWidth > 0) {
            w = visibleWidth
        }
        val h = if (visibleHeight > 0) {
            visibleHeight
        } else {
            height
        }
        // Width is scaled by the sample aspect ratio, multiplying before dividing; visible 720×576
        // with SAR 16:15 gives 768×576.
        if (sarNum > 0 && sarDen > 0) {
            w = w * sarNum / sarDen
        }
        player.updateVideoSize(w, h)
    }
}

/*
 * Builds the video renderers of NextRenderersFactory as usual, then replaces each one it added
 * with a FilteringRenderer. The flag passed along marks the FFmpeg renderer, so its capabilities
 * apply the FFmpeg-specific rejections.
 */
package app.player

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory.ExtensionRendererMode
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegVideoRenderer
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory
import java.util.ArrayList

/**
 * RenderersFactory that wraps video decoders with [FilteringRenderer].
 */
@OptIn(UnstableApi::class)
class FilteringRenderersFactory(context: Context) : NextRenderersFactory(context) {

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: @ExtensionRendererMode Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Only the entries added by the super call are wrapped; renderers already in the list
        // before it are left alone. Example: a beforeSize of 0 with two added renderers means
        // indices 0 and 1 are replaced in place, keeping their order.
        val beforeSize = out.size
        super.buildVideoRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedVideoJoiningTimeMs,
            out,
        )
        val afterSize = out.size
        for (i in beforeSize until afterSize) {
            val r = out[i]
            val isFfmpeg = out[i] is FfmpegVideoRenderer
            out[i] = FilteringRenderer(r, isFfmpeg)
        }
    }
}

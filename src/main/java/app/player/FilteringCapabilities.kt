/*
 * Answers ExoPlayer's per-format support query for one wrapped video renderer. It applies codec
 * rules first and falls back to the wrapped renderer's own answer. FilteringRenderer creates one
 * instance and returns it from getCapabilities. MPEG-2 video is accepted only on a non-FFmpeg
 * renderer, and only when the platform codec scan finds a suitable decoder; that scan's result is
 * kept in DecoderSupport.mpeg2Supported.
 */
package app.player

import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.RendererCapabilities
import codec.DecoderSupport
import codec.isMpeg2Video
import codec.isUnsupportedByFfmpeg
import codec.isUnsupportedCodec

/** Decides per‑format support by codec rules, not just the decoder’s nominal capability. */
@OptIn(UnstableApi::class)
class FilteringCapabilities(val renderer: FilteringRenderer, val ffmpegPreferred: Boolean) :
    RendererCapabilities {
    override fun supportsFormat(format: Format): Int {
        // Checks run in order: codec rules first, then FFmpeg limits, then the MPEG-2 gate. Only
        // formats that pass all of them reach the wrapped renderer.
        if (isUnsupportedCodec(format.codecs)) return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)

        // The FFmpeg renderer rejects codecs it cannot decode
        if (ffmpegPreferred && isUnsupportedByFfmpeg(format.codecs))
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)

        if (!isMpeg2Video(format)) {
            return renderer.wrappedCapabilities.supportsFormat(format)
        }
        // Example: an MPEG-2 track on the FFmpeg renderer is always rejected here, so only the
        // other renderer can take it, and only if the platform scan succeeds.
        if (ffmpegPreferred || !isMpeg2VideoDecodingSupported()) {
            return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_SUBTYPE)
        }

        return renderer.wrappedCapabilities.supportsFormat(format)
    }

    /**
     * Checks once, and caches the result, whether a platform MPEG-2 decoder reports
     * no profiles or the 4:2:2 or High profile. Assumes support if the codec list cannot be read.
     */
    private fun isMpeg2VideoDecodingSupported(): Boolean {
        val cached = DecoderSupport.mpeg2Supported
        // A non-null mpeg2Supported is returned directly, so the codec scan below runs only while no
        // value has been stored.
        if (cached != null) return cached
        val supported = try {
            var found = false
            search@ for (info in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
                if (info.isEncoder) continue
                for (type in info.supportedTypes) {
                    if (type.equals(MimeTypes.VIDEO_MPEG2, ignoreCase = true)) {
                        val profileLevels = info.getCapabilitiesForType(MimeTypes.VIDEO_MPEG2).profileLevels
                        if (profileLevels.isEmpty() || profileLevels.any {
                                it.profile == CodecProfileLevel.MPEG2Profile422 ||
                                    it.profile == CodecProfileLevel.MPEG2ProfileHigh
                            }
                        ) {
                            found = true
                            break@search
                        }
                        // This codec lists MPEG-2 but has no qualifying profile, so checking of
                        // its other types stops and the scan moves to the next codec.
                        break
                    }
                }
            }
            found
        } catch (e: Exception) {
            Log.w("DecoderSupport", "MPEG-2 profiles: ${e.message}")
            // A failed scan counts as supported, which leaves the decision to the wrapped
            // renderer.
            true
        }
        DecoderSupport.mpeg2Supported = supported
        return supported
    }

    /**
     * Everything except supportsFormat passes straight through to the wrapped renderer's
     * capabilities.
     */
    override fun setListener(listener: RendererCapabilities.Listener) {
        renderer.wrappedCapabilities.setListener(listener)
    }
    override fun getTrackType(): Int {
        return renderer.wrappedCapabilities.trackType
    }
    override fun getName(): String {
        return renderer.wrappedCapabilities.name
    }
    override fun supportsMixedMimeTypeAdaptation(): Int {
        return renderer.wrappedCapabilities.supportsMixedMimeTypeAdaptation()
    }
    override fun clearListener() {
        renderer.wrappedCapabilities.clearListener()
    }
}

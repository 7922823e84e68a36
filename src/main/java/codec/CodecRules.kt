/*
 * Codec rules the ExoPlayer path applies before asking a decoder: formats no decoder here shows
 * right, formats the bundled FFmpeg decoder lacks, and the MPEG-2 test that gates the platform scan.
 * The codec rules read the format's RFC 6381 codecs string entry by entry; a missing string breaks
 * no rule, so the decision stays with the decoder.
 */
package codec

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import java.util.Locale

/** Video MIME types nextlib's FFmpeg build decodes. */
private val FFMPEG_VIDEO_TYPES = setOf(
    MimeTypes.VIDEO_H264, MimeTypes.VIDEO_H265, MimeTypes.VIDEO_MPEG, MimeTypes.VIDEO_MPEG2,
    MimeTypes.VIDEO_VP8, MimeTypes.VIDEO_VP9,
)

private fun entries(codecs: String?): List<String> =
    codecs?.split(',')?.map { it.trim().lowercase(Locale.ROOT) }?.filter { it.isNotEmpty() } ?: emptyList()

/** True for MPEG-2 video. */
fun isMpeg2Video(format: Format): Boolean = format.sampleMimeType == MimeTypes.VIDEO_MPEG2

/**
 * True for Dolby Vision profile 5 (dvh1.05 / dvhe.05): its HEVC layer carries no colours a plain
 * HEVC decoder, hardware or FFmpeg, can show, so no renderer here plays it right.
 */
fun isUnsupportedCodec(codecs: String?): Boolean =
    entries(codecs).any { it.startsWith("dvh1.05") || it.startsWith("dvhe.05") }

/**
 * True when a video entry of the codecs string maps to a MIME type the FFmpeg decoder has no
 * decoder for, such as AV1 (av01) or Dolby Vision; entries of unknown type break no rule.
 */
@OptIn(UnstableApi::class)
fun isUnsupportedByFfmpeg(codecs: String?): Boolean =
    entries(codecs).any { entry ->
        val mime = MimeTypes.getMediaMimeType(entry)
        MimeTypes.isVideo(mime) && mime !in FFMPEG_VIDEO_TYPES
    }

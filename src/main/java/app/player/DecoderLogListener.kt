/*
 * Watches ExoPlayer analytics for the video and audio decoders. Decoder names and codec errors are
 * printed, and codec errors and video input formats are also sent to Flutter through
 * MainActivity.eventSink. A new video input format triggers either
 * MainActivity.reportUnsupportedVideo or a videoInfo event, never both.
 */
package app.player

import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import codec.DecoderSupport
import ma.digivibes.hotplayer.MainActivity

/** Logs decoder events and reports video codec errors and video format info to Flutter. */
@OptIn(UnstableApi::class)
class DecoderLogListener(private val activity: MainActivity) : AnalyticsListener {
    override fun onVideoCodecError(eventTime: EventTime, videoCodecError: Exception) {
        super.onVideoCodecError(eventTime, videoCodecError)
        // A codec name is only available from a DecoderInitializationException, and even then
        // codecInfo may be null. Every other error sends a null codec.
        val codec: String?
        if (videoCodecError is MediaCodecRenderer.DecoderInitializationException) {
            val codecInfo = videoCodecError.codecInfo
            codec = codecInfo?.name
        } else {
            codec = null
        }
        // The error text is the exception's toString, so it carries the class name as well as the
        // message.
        activity.eventSink?.success(
            mapOf(
                "eventType" to "codecError",
                "codec" to codec,
                "error" to videoCodecError.toString(),
            )
        )
        println("-------> DecoderInfo : ErrorVideo = $videoCodecError")
    }

    override fun onVideoDecoderInitialized(
        eventTime: EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        super.onVideoDecoderInitialized(
            eventTime,
            decoderName,
            initializedTimestampMs,
            initializationDurationMs,
        )
        println("-------> DecoderInfo : CodecVideo = $decoderName")
    }

    override fun onAudioDecoderInitialized(
        eventTime: EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        super.onAudioDecoderInitialized(
            eventTime,
            decoderName,
            initializedTimestampMs,
            initializationDurationMs,
        )
        println("-------> DecoderInfo : CodecAudio = $decoderName")
    }

    override fun onVideoInputFormatChanged(
        eventTime: EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?,
    ) {
        val width = format.width
        val height = format.height
        val bitrate = format.bitrate
        // When DecoderSupport.isUnsupportedSize returns true for this size and MIME type, the size
        // callback runs and the method returns before any videoInfo event is sent.
        val isUnsupported = DecoderSupport.isUnsupportedSize(width, height, format.sampleMimeType)
        if (isUnsupported) {
            MainActivity.reportUnsupportedVideo(activity, width, height)
            return
        }
        // The bitrate is Format.NO_VALUE when the stream does not declare one.
        activity.eventSink?.success(
            mapOf(
                "eventType" to "videoInfo",
                "width" to width,
                "height" to height,
                "bitrate" to bitrate
            )
        )
    }
}

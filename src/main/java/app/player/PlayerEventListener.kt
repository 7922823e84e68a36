/*
 * Turns player callbacks into map events for Flutter, each tagged with an eventType and sent
 * through MainActivity.eventSink when one is set. Playback state changes drive the buffering and
 * completion events. The first READY state also sends a prepared event with size, duration and the
 * supported track lists. The errorReported flag silences state events, and textureReady marks that
 * prepared has been sent and limits when an error counts as an unsupported format. Track changes
 * with no playable video are passed to MainActivity.reportUnsupportedVideo.
 */
package app.player

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Log
import androidx.media3.common.util.UnstableApi
import codec.isMpeg2Video
import codec.isUnsupportedByFfmpeg
import codec.isUnsupportedCodec
import ma.digivibes.hotplayer.MainActivity

@OptIn(UnstableApi::class)
/**
 * Central ExoPlayer event hub that maps low‑level player events to high‑level Flutter events sent via the EventChannel EventSink.
 */
class PlayerEventListener(private val activity: MainActivity) : Player.Listener {

    /**
     * An empty cue group still sends an event with empty text, and a cue without text adds an
     * empty line to the join.
     */
    override fun onCues(cueGroup: CueGroup) {
        // Extract text from each Cue and join them with newline.
        val text: String = cueGroup.cues.joinToString("\n") { it.text?.toString().orEmpty() }
        // Forward the joined subtitle text to the event sink so Dart can update the current subtitle line
        val subtitleText: Map<String, Any?> = mapOf(
            "eventType" to "subtitleText",
            "text" to text
        )
        activity.eventSink?.success(subtitleText)
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        val title: String? = mediaMetadata.title?.toString()
        val artist: String? = mediaMetadata.artist?.toString()
        val albumTitle: String? = mediaMetadata.albumTitle?.toString()
        val durationMs: Long? = mediaMetadata.durationMs
        val artworkUri: String? = mediaMetadata.artworkUri?.toString()

        Log.d(
            "-------> MediaMetadata",
            "Title: $title, Artist: $artist, Album: $albumTitle, Duration: $durationMs, ArtworkUri: $artworkUri"
        )
        // Only the title is sent to Flutter; artist, album, duration and artwork are logged above
        // and go no further.
        val metaData: Map<String, Any?> = mapOf(
            "eventType" to "metaData", "title" to mediaMetadata.title?.toString()
        )

        activity.eventSink?.success(metaData)
    }

    override fun onPlaybackStateChanged(@Player.State state: Int) {
        // Once an error has been reported, every later state change is dropped, including idle and
        // completed.
        if (activity.errorReported) return

        when (state) {
            Player.STATE_IDLE -> activity.eventSink?.success(mapOf("eventType" to "idle"))
            Player.STATE_BUFFERING -> {
                // startProgressUpdates is called on each transition into buffering.
                activity.startProgressUpdates()
                activity.eventSink?.success(mapOf("eventType" to "bufferingStart"))
            }

            Player.STATE_READY -> {
                // The prepared event goes out only while textureReady is false, and the flag is
                // set right after sending it. A later READY after rebuffering therefore sends only
                // bufferingEnd.
                if (!activity.textureReady) {
                    val format = activity.player?.videoFormat
                    val width: Int? = format?.width
                    val height: Int? = format?.height
                    val duration: Int? = activity.getDurationMs().toInt()

                    // Track lists
                    val videoTracks = mutableMapOf<String, Map<String, Any?>>()
                    val audioTracks = mutableMapOf<String, Map<String, Any?>>()
                    val textTracks = mutableMapOf<String, Map<String, Any?>>()

                    // Extract track details
                    activity.player?.currentTracks?.groups?.forEach { group ->
                        for (i in 0 until group.length) {
                            // The id belongs to the whole group. For a group with several formats,
                            // each one overwrites the previous entry under that id and only the
                            // last one is kept.
                            val id = group.mediaTrackGroup.id
                            val label = group.mediaTrackGroup.getFormat(i).label ?: ""
                            val format =
                                group.mediaTrackGroup.getFormat(i).sampleMimeType
                            val lang =
                                group.mediaTrackGroup.getFormat(i).language
                            // An unknown bitrate becomes the string -1, from Format.NO_VALUE.
                            val bitrate: String =
                                group.mediaTrackGroup.getFormat(i).bitrate.toString()
                            val width: Int =
                                group.mediaTrackGroup.getFormat(i).width
                            val height: Int =
                                group.mediaTrackGroup.getFormat(i).height
                            val groupType = group.type          // 2 = video, 1 = audio, 3 = text
                            val isSelected = group.isSelected
                            // Support is judged per group. Every format in a group gets the same
                            // isSupported value, and unsupported groups are left out of all three
                            // maps.
                            val isSupported = group.isSupported

                            println(
                                "$id - $format - $label - $lang - $groupType - $bitrate - ($width*$height) - $isSelected - $isSupported"
                            )
                            // --- Convert this Format into Dart-friendly data ----------
                            val trackInfo: Map<String, Any?> = mapOf(
                                "id" to id,              // String
                                "label" to label,           // String
                                "format" to format.toString(),  // String
                                "lang" to lang.toString(),    // String
                                "groupType" to groupType,    // C.TRACK_TYPE_*
                                "bitrate" to bitrate,      // String
                                "width" to width,        // int
                                "height" to height,       // int
                                "isSelected" to isSelected,   // bool
                                "isSupported" to isSupported
                            )

                            // --- store it in separate maps by group type -----------
                            if (groupType == C.TRACK_TYPE_AUDIO && isSupported) {
                                audioTracks[id] = trackInfo
                            }
                            if (groupType == C.TRACK_TYPE_VIDEO && isSupported) {
                                // Keying by bitrate merges video tracks that share a bitrate: two
                                // tracks at 2500000 leave one entry, holding the later format.
                                videoTracks[bitrate] =
                                    trackInfo  // Use bitrate as key for video tracks
                            }
                            if (groupType == C.TRACK_TYPE_TEXT && isSupported) {
                                textTracks[id] = trackInfo
                            }
                        }
                    }

                    // Send structured event to Flutter
                    activity.eventSink?.success(
                        mapOf(
                            "eventType" to "prepared",
                            "width" to width,
                            "height" to height,
                            "duration" to duration,
                            "videoTracks" to videoTracks,
                            "audioTracks" to audioTracks,
                            "textTracks" to textTracks
                        )
                    )
                    activity.textureReady = true
                }

                // Sent on every READY, after prepared on the first one.
                activity.eventSink?.success(mapOf("eventType" to "bufferingEnd"))
            }

            Player.STATE_ENDED -> activity.eventSink?.success(mapOf("eventType" to "completed"))
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.d("-------> PlayerError", "Error: ${error.errorCodeName} - ${error.errorCode}")
        // Every error first goes out as a channel error, then again as a videoError success event
        // below.
        activity.eventSink?.error(
            "VideoError",
            "Video player had error $error",
            ""
        )

        // Check for video codec/format errors
        val errorCode = error.errorCode
        // Only decoding-format errors before the prepared event count as unsupported video.
        // Example: ERROR_CODE_DECODING_FORMAT_UNSUPPORTED at startup gives VIDEO_NOT_SUPPORTED
        // followed by the code name. The same code after prepared gives the name, a dash and the
        // numeric code.
        val isFormatError =
            !activity.textureReady &&
                    errorCode in setOf(
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                    )
        activity.eventSink?.success(
            mapOf(
                "eventType" to "videoError",
                "error" to if (isFormatError) "VIDEO_NOT_SUPPORTED ${error.errorCodeName}" else "${error.errorCodeName} - ${error.errorCode}"
            )
        )
    }

    /**
     * Acts only when video groups exist and none of them is supported within device capabilities.
     */
    override fun onTracksChanged(tracks: Tracks) {
        val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        if (videoGroups.isEmpty()) return

        val anySupported = videoGroups.any { it.isSupported }
        if (anySupported) return

        // Convert to list of raw formats
        val videoFormats: List<Format> = videoGroups.map { it.getMediaTrackGroup().getFormat(0) }
        // The first format hit by a codec rule is reported. Otherwise the first format is used
        // only when no group is supported even with exceeding capabilities allowed, so a group
        // that only exceeds capabilities ends here with no report.
        val problem = videoFormats.firstNotNullOfOrNull { format ->
            when {
                isUnsupportedByFfmpeg(format.codecs) -> format
                isUnsupportedCodec(format.codecs) -> format
                isMpeg2Video(format) -> format
                else -> null
            }
        } ?: run {
            // If no specific flag found, just pick the first format to report size
            videoFormats.firstOrNull()?.takeIf {
                videoGroups.none { g -> g.isSupported(true) }
            }
        } ?: return

        // The reported size is that format's width and height, which may be Format.NO_VALUE when
        // the stream declares none.
        MainActivity.reportUnsupportedVideo(
            activity,
            problem.width,
            problem.height,
        )
    }
}

/*
 * Plays a URL through libVLC into a Flutter texture and reports its state as event maps through
 * the activity's event sink. createPlayer must run first: it builds or reuses the shared LibVLC
 * instance, creates the MediaPlayer and binds it to a texture. setDataSource then opens the url
 * with per-media options, and dispose hands player, media and texture to a release on a background
 * thread. onEvent is the hub: buffering and time events trigger the one-time prepared report,
 * video size checks and throttled progress events, while errors, stalls and early ends lead to
 * retryPlayback, retryWithAvformat or switchToSoftwareDecoding, which post handler tasks. All
 * state lives in plain fields shared by these calls, and each opening resets the per-opening part
 * in setDataSource.
 */
package app.player

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.EventChannel
import io.flutter.view.TextureRegistry

import java.io.File
import java.lang.reflect.Field

import kotlin.math.min

import ma.digivibes.hotplayer.MainActivity

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

import codec.DecoderSupport
import util.DeviceUtils

/**
 * Listens to its own MediaPlayer, because createPlayer registers this instance as the event
 * listener.
 */
class VlcPlayer(val context: Context,
                val textureRegistry: FlutterRenderer,
                val events: SupplierAdapter) : MediaPlayer.EventListener {

    //Basic controls
    @JvmField var player: MediaPlayer? = null
    /**
     * The Media currently set on the player; setDataSource releases the previous one when it
     * replaces it, and dispose hands the last one to the release thread.
     */
    var media: Media? = null
    /**
     * Created once in createPlayer and reused on later calls; its texture receives the video, and
     * updateVideoSize changes its buffer size.
     */
    var surfaceEntry: TextureRegistry.SurfaceTextureEntry? = null
    /**
     * setDataSource does nothing while this is null.
     */
    var url: String? = null
    var userAgent: String? = null
    /**
     * Together with softwareDecodeForced this decides setHWDecoderEnabled; when false on a slow
     * device, streams are also capped at 720 lines.
     */
    var hardwareDecoding = true
    /**
     * Enforced on every TimeChanged event by setting the volume to 0.
     */
    var muted = false
    // Keeps subtitles switched off whenever libvlc selects one.
    var disableSubtitles = false
    // Subtitle size in percent, passed as --sub-text-scale.
    var subtitleScale = 100
    // Subtitle URLs and their names, as prepare received them.
    var extraTracks: List<Map.Entry<String, String>> = emptyList()
    //Live buffering tweaks
    var networkCaching = 2500
    @JvmField var isLive = false
    /**
     * Demuxer forced on every opening while set; retryWithAvformat sets it to "avformat" and may
     * clear it again after a later failure.
     */
    var demux: String? = null
    /**
     * Set by the first avformat retry; later calls of retryWithAvformat then return false.
     */
    var avformatTried = false
    /**
     * While true, a failure after the avformat retry keeps demux set.
     */
    var avformatPinned = false
    /**
     * Set by switchToSoftwareDecoding and not reset anywhere in this class, so every later opening
     * decodes in software.
     */
    var softwareDecodeForced = false
    /**
     * Main-looper handler for all retry and refresh tasks; setDataSource and dispose remove
     * pending ones.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time of the last playing event; progress goes out at most every 500 ms.
     */
    var lastProgressTime = 0L

    /**
     * Guards startBuffering and stopBuffering so bufferingStart and bufferingEnd are sent only on
     * a real change.
     */
    var isBuffering = false
    /**
     * Display size last reported through videoInfo; 0 means no size yet and makes the progress
     * tick call checkVideoSupport again.
     */
    var videoWidth = 0
    var videoHeight = 0
    /**
     * Once true, onEvent ignores every event until setDataSource clears it.
     */
    var unsupportedVideo = false
    /**
     * While true, retries are refused and TimeChanged events are ignored; dispose resets it.
     */
    var suspended = false
    /**
     * Set by dispose; a released player is not suspended again.
     */
    var released = false
    /**
     * Position and playing state saved by suspend, for the reopening on resumeSuspended.
     */
    var suspendedPosition = 0L
    var suspendedPlaying = false
    /**
     * Set once a videoError went out for the prepared url; prepare clears it.
     */
    var errorSent = false
    /**
     * Set once a TimeChanged reports a time above zero; from then on retryWithAvformat refuses to
     * reopen.
     */
    var playbackStarted = false
    @JvmField var startPosition = 0L
    var lastTitle: String? = null
    var seekTime = 0L
    var seekPending = false
    var generation = 0

    /**
     * Makes sendPrepared send the prepared event once per player; setDataSource keeps it, so
     * reopenings by retries don't send it again, and only dispose clears it.
     */
    var tracksReported = false
    /**
     * Track ids applied by the next sendPrepared and then cleared; an audio value of -1 is not
     * applied.
     */
    var pendingAudioTrack: Int? = null
    var pendingSpuTrack: Int? = null

    /**
     * A value above 0 enables seeking by fraction, position tracking from time deltas, the PCR and
     * clock options and retryPlayback; 0 or less is treated as live.
     */
    var durationMs = 0L

    // Approximates the current position in ms
    var positionMs = 0L

    // player.getTime() at the previous progress tick, to accumulate the elapsed time.
    var lastPlayerTime = -1L

    /**
     * Fraction from 0 to 1 to seek to on the first TimeChanged after opening, or -1 for none.
     */
    var pendingSeekFraction = -1f

    /**
     * Last position fraction reported by libvlc, saved as the target of the next retry.
     */
    var positionFraction = 0f

    /**
     * Number of retries by retryPlayback, capped at 3 and reset once positionMs gets more than 60
     * s past retryPosition.
     */
    var retryCount = 0

    /**
     * positionMs at the moment the last retry was scheduled.
     */
    var retryPosition = 0L

    @JvmField var lastRetryPosition = 0L

    /**
     * positionFraction saved for the retry task.
     */
    @JvmField var retryFraction = -1f

    /**
     * Posted by retryPlayback after its delay.
     */
    val retryTask = PlayerTaskRunner(this, 0)

    /**
     * Picture stats are sampled at most once per second; 0 forces a sample on the next tick.
     */
    var lastStatsTime = 0L

    /**
     * -1 means no sample yet, so the first sample never counts as a loss.
     */
    var lastDisplayed = -1

    var lastLost = -1

    /**
     * Start of a run of samples in which pictures were lost and none shown; 0 when not stalled,
     * and 4 s of it triggers a retry.
     */
    var stallSince = 0L

    /**
     * Posted by retryWithAvformat.
     */
    val retryAvformatTask = PlayerTaskRunner(this, 1)

    /**
     * State of the hardware decoder check for live streams run on the progress tick in onEvent.
     */
    var pictureSeen = false

    /**
     * Time of the first displayed picture; loss checks only run during the 30 s after it.
     */
    var firstPictureTime = 0L

    /**
     * Start of the wait for a first picture; 6 s without one switches to software decoding.
     */
    var noPictureSince = 0L

    /**
     * Time, displayed count and lost count at the start of the current 6 s loss window.
     */
    var lastPictureCheck = 0L

    var shownPictures = 0

    var lostPicturesBase = 0

    /**
     * Posted by switchToSoftwareDecoding.
     */
    val retrySoftwareTask = PlayerTaskRunner(this, 2)

    // External subtitle files and their names, added as slaves once per opening.
    var pendingSlaves: List<Pair<File, String>> = emptyList()

    // True once the current opening added the slaves.
    var slavesAdded = false

    /**
     * Names of the slaves in the order they were added; the n-th subtitle track that appears after
     * the slaves were added takes the n-th name.
     */
    val spuNames = ArrayList<String>()

    /**
     * Maps slave subtitle track ids to their names in arrival order, so the key order gives each
     * slave's index.
     */
    val spuMap = LinkedHashMap<Int, String>()

    /**
     * Slave index whose subtitle track is selected as soon as it arrives after a reopening.
     */
    var pendingSpuIndex: Int? = null

    // Id of the slave subtitle track selected for pendingSpuIndex.
    var pendingSpuId: Int? = null

    // Subtitle track to restore when libvlc selects a slave on its own.
    var selectedSpu = -1

    /**
     * Posted 300 ms after each new slave track; re-posting on each arrival collapses several
     * arrivals into one run.
     */
    val spuRefreshTask = PlayerTaskRunner(this, 3)

    /**
     * Reads the sink from the activity on each call; when it is null, every send below uses ?. and
     * the event is dropped.
     */
    fun eventSink(): EventChannel.EventSink? {
        return (events.target as MainActivity).eventSink
    }

    /**
     * Does nothing while already buffering; with reportEvent false only the flag is set and
     * nothing is sent.
     */
    fun startBuffering(reportEvent: Boolean) {
        if (isBuffering) return
        isBuffering = true
        if (reportEvent) {
            eventSink()?.success(mapOf("eventType" to "bufferingStart"))
        }
    }


    fun stopBuffering() {
        if (!isBuffering) return
        isBuffering = false
        eventSink()?.success(mapOf("eventType" to "bufferingEnd"))
    }


    /// Creates a MediaPlayer implementation
    fun createPlayer() {
        // The option list is also the key for reusing the shared LibVLC: a different
        // subtitleScale, device speed class or debuggability yields another list and a new
        // instance. Example: a slow device gets skiploopfilter 3, others 1.
        val opts = arrayListOf(
            "--http-reconnect",
            "--sub-text-scale=$subtitleScale",
            // set output to be rendered by OpenGL ES
            "--vout=gles2,android_display",
            // skip loop filter for H.264 decoding,
            // greatly improving performance on lower powered devices
            // with minimal quality loss
            "--avcodec-skiploopfilter=" + (if (DeviceUtils.isSlowDevice(context)) 3 else 1)
        )

        // Debuggable builds add verbose logging, which also changes the option list.
        val isDebug = (context.getApplicationInfo().flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (isDebug) {
            // more vomit when you need to debug
            opts.add("-vv")
        }

        // Recreate the shared LibVLC instance when the options change
        var vlc = libVLC
        // ArrayList equality compares elements in order, so identical options reuse the existing
        // instance; any change releases it and builds a new one.
        if (vlc == null || opts != libVlcOptions) {
            vlc?.release()
            vlc = LibVLC(context.applicationContext, opts)
            libVLC = vlc
            libVlcOptions = opts
        }

        // Each call creates a new MediaPlayer on the shared instance.
        player = MediaPlayer(vlc)
        val vout = player!!.vlcVout
        player!!.setEventListener(this)

        if (surfaceEntry == null) {
            // Create new surface and TextureRegistry.SurfaceTextureEntry
            surfaceEntry = textureRegistry.createSurfaceTexture()
        }

        val texture = surfaceEntry!!.surfaceTexture()
        // The texture and window start at 1280x720; updateVideoSize resizes both once the real
        // size is known.
        texture!!.setDefaultBufferSize(WIDTH, HEIGHT)
        vout.setVideoSurface(texture)
        vout.setWindowSize(WIDTH, HEIGHT)
        vout.attachViews(VlcPlayerListener(this))
    }

    /// Opens the current url again at the given position.
    fun setDataSource(position: Long,
                      startPaused: Boolean = false,
                      seekFraction: Float = -1f
    ) {
        // Does nothing before createPlayer or without a url; everything below resets per-opening
        // state so a retry starts from a clean slate.
        val player = this.player ?: return
        val url = this.url ?: return
        isBuffering = false
        videoWidth = 0
        videoHeight = 0
        unsupportedVideo = false
        lastTitle = null
        // Pending retries are cancelled so a queued task does not open the stream again after this
        // opening.
        handler.removeCallbacks(retryTask)
        handler.removeCallbacks(retryAvformatTask)
        handler.removeCallbacks(retrySoftwareTask)
        pictureSeen = false
        noPictureSince = 0
        playbackStarted = false
        startPosition = position

        // The pending subtitle track is remembered by its slave position, since the
        // ids change once the slaves are added again.
        val identified = pendingSpuTrack?.let { target -> spuMap.keys.indexOf(target) }?.takeIf { it >= 0 }
        // Example: spuMap keys in order 5 and 7 with pendingSpuTrack 7 give index 1, and onEvent
        // selects the second slave track when it arrives. An id that isn't a slave stays in
        // pendingSpuTrack for sendPrepared.
        pendingSpuIndex = identified
        if (identified != null) pendingSpuTrack = null
        // The next sendPrepared adds the slaves again, and their new tracks refill spuMap.
        slavesAdded = false
        pendingSpuId = null
        selectedSpu = -1
        spuNames.clear(); spuMap.clear()
        handler.removeCallbacks(spuRefreshTask)
        val media = Media(player.libVLC, Uri.parse(url))

        media.addOption(":network-caching=$networkCaching")

        // Force the demuxer chosen by a retry
        demux?.let { media.addOption(":demux=$it") }

        if (!userAgent.isNullOrEmpty()) {
            media.addOption(":http-user-agent=$userAgent")
        }

        // positionMs restarts at the requested position and then grows with the player's time
        // deltas on each tick.
        positionMs = position
        lastPlayerTime = -1L
        val duration = durationMs
        // Example: durationMs 3,600,000 and position 900,000 give 0.25; an explicit seekFraction
        // wins, and an unknown duration or position 0 gives -1, meaning no seek.
        pendingSeekFraction = if (duration > 0) {
            if (seekFraction >= 0f) seekFraction
            else if (position > 0) (position.toFloat() / duration).coerceAtMost(1f)
            else -1f
        } else {
            -1f
        }
        // positionFraction never starts below 0, so a retry without a seek target goes to the
        // start.
        positionFraction = maxOf(pendingSeekFraction, 0f)
        lastStatsTime = 0
        lastDisplayed = -1
        lastLost = -1
        stallSince = 0
        if (position > 0 && durationMs <= 0) {
            // Without a known duration, open at the position instead of seeking
            media.addOption(":start-time=${position / 1000.0}")
        }
        if (durationMs > 0) {
            media.addOption(":ts-trust-pcr=0")
        }
        if (durationMs > 0) {
            media.addOption(":clock-synchro=0")
        }
        if (startPaused) {
            media.addOption(":start-paused")
        }

        if (!hardwareDecoding && DeviceUtils.isSlowDevice(context)) {
            // CPU rendering on weak devices: cap very large streams to 720p so decoding keeps up.
            media.addOption(":adaptive-maxheight=720")
        }

        // Hardware decoding stays off once the session switched to software decoding.
        media.setHWDecoderEnabled(hardwareDecoding && !softwareDecodeForced, false)

        media.setEventListener(VlcPlayerListener(this))

        // The old media is detached before release so its late events don't reach this object.
        val previous = this.media
        previous?.setEventListener(null)
        previous?.release()
        this.media = media
        player.setMedia(media)

        // play returns at once; bufferingStart goes out now and bufferingEnd follows on Buffering
        // 100 or the first TimeChanged.
        player.play()

        startBuffering(reportEvent = true)
    }

    /**
     * Clears the cached list first so tracks found after opening are included; entries are keyed
     * by id, so a later track with the same id replaces an earlier one. Returns empty without
     * media.
     */
    fun getMediaTracks() : Map<Int, IMedia.Track> {
        val media = media ?: return emptyMap()
        clearTracksCache(media)
        val tracks = LinkedHashMap<Int, IMedia.Track>()
        for (i in 0 until media.trackCount) {
            val track = media.getTrack(i) ?: continue
            tracks[track.id] = track
        }

        return tracks
    }

    /// Called when VLC successfully prepared the stream.
    fun sendPrepared() {
        // Applies the track choices stored before the stream was ready; this part runs on every
        // call, also after reopenings. A pending subtitle value of -1 is passed on as is.
        player?.let { libVlcPlayer ->
            pendingAudioTrack?.takeIf { it != -1 }?.let { libVlcPlayer.setAudioTrack(it) }
            pendingSpuTrack?.let { libVlcPlayer.setSpuTrack(it) }
            pendingAudioTrack = null
            pendingSpuTrack = null
        }
        // Slaves are added once per opening; the ESAdded handler then maps their tracks to
        // spuNames in order.
        if (!slavesAdded) {
            slavesAdded = true
            for ((file, name) in pendingSlaves) {
                spuNames.add(name)
                player?.addSlave(IMedia.Slave.Type.Subtitle, Uri.fromFile(file), false)
            }
        }
        // The prepared event goes out once per player; later calls end here after applying tracks
        // and slaves.
        if (tracksReported) return
        val player = player ?: return
        tracksReported = true
        // Probing first fills videoWidth and videoHeight for the event, or stops the player when
        // the video is unsupported.
        checkVideoSupport()
        val audioTracks = LinkedHashMap<String, Map<String, Any>>()
        val tracks = getMediaTracks()
        // Entries with id -1 are skipped.
        player.audioTracks
            ?.filter { it.id != -1 }
            ?.forEach { track ->
                audioTracks[track.id.toString()] = buildTrackInfo(
                    track, tracks[track.id], TRACK_TYPE_AUDIO, track.id == player.audioTrack, null
                )
            }

        // Duration is sent as Int, and videoTracks is always empty.
        eventSink()?.success(mapOf(
            "eventType" to "prepared",
            "width" to videoWidth,
            "height" to videoHeight,
            "duration" to getDuration().toInt(),
            "videoTracks" to emptyMap<String, Any>(),
            "audioTracks" to audioTracks,
            "textTracks" to buildSpuTracks(player, tracks)
        ))
    }

    /**
     * Example: durationMs 600,000, player.length 0 and positionMs 120,500 return 120,500; negative
     * times become 0 and results are capped at the duration.
     */
    fun getCurrentPosition(): Long {
        val player = player ?: return 0
        // Without a length from libvlc the position is tracked from the progress ticks.
        val position = if (player.length <= 0 && durationMs > 0) positionMs else player.time
        val duration = getDuration()
        return if (position < 0) 0L else if (duration > 0) min(position, duration) else position
    }

    /**
     * libvlc's length wins when positive, otherwise the stored durationMs.
     */
    fun getDuration(): Long {
        val length = player?.length ?: 0L
        return if (length <= 0) durationMs else length
    }

    /**
     * Stops after the first success since videoWidth then stays nonzero; a missing or zero-size
     * track leaves it for the next Vout, ES or progress event.
     */
    fun checkVideoSupport() {
        val player = player ?: return
        if (videoWidth > 0) return

        // Drop the cached track list so the probe below reads a fresh one
        val media = media
        if (media != null) {
            clearTracksCache(media)
        }
        val videoTrack = player.currentVideoTrack ?: return
        val width = videoTrack.width
        val height = videoTrack.height
        if (width == 0 || height == 0) return

        val sarNum = videoTrack.sarNum
        val sarDen = videoTrack.sarDen
        // Example: width 1440 with a 4:3 sample aspect gives 1440 * 4 / 3 = 1920.
        val displayWidth = if (sarNum > 0 && sarDen > 0 && sarNum != sarDen) {
            width * sarNum / sarDen
        } else {
            width
        }

        // 1088 is the luma height padded to whole macroblocks.
        val displayHeight = if (height == 1088) 1080 else height

        val fourCC = videoTrack.fourcc
        // The fourcc is read low byte first: bits 0 to 7 become the first character.
        val codecName = String(charArrayOf(
            (fourCC shr 0 and 0xFF).toChar(),
            (fourCC shr 8 and 0xFF).toChar(),
            (fourCC shr 16 and 0xFF).toChar(),
            (fourCC shr 24 and 0xFF).toChar()))
        // When this check returns true for the coded size and codec name, playback is stopped and
        // reported as unsupported instead of sized.
        if (DecoderSupport.isUnsupportedSize(width, height,
                DecoderSupport.mimeTypeFor(codecName))) {
            if (!unsupportedVideo) {
                // Report the unsupported video only once.
                unsupportedVideo = true
                // The error text uses the coded size, not the display size.
                this.player?.stop()
                stopBuffering()
                eventSink()?.success(mapOf(
                    "eventType" to "videoError",
                    "error" to "VIDEO_NOT_SUPPORTED ${videoTrack.width}x${videoTrack.height}"
                ))
            }
            return
        }

        updateVideoSize(displayWidth, displayHeight)
    }

    /**
     * Ignores non-positive sizes and repeats, so videoInfo goes out only on a real change.
     */
    fun updateVideoSize(width: Int, height: Int) {
        val player = player ?: return
        if (width <= 0 || height <= 0) return
        if (width == videoWidth && height == videoHeight) return
        videoWidth = width
        videoHeight = height
        // Keeps the render surface in sync with the video size.
        surfaceEntry?.surfaceTexture()?.setDefaultBufferSize(width, height)
        player.vlcVout.setWindowSize(width, height)
        eventSink()?.success(mapOf(
            "eventType" to "videoInfo",
            "width" to width,
            "height" to height,
            "bitrate" to (player.currentVideoTrack?.bitrate ?: 0)
        ))
    }

    // Keyed by the track's libvlc id.
    fun buildSpuTracks(player: MediaPlayer, tracks: Map<Int, IMedia.Track>): LinkedHashMap<String, Map<String, Any>> {
        // Tracks found in spuMap get their slave name as externalName, which labels them External.
        val spuTracks = LinkedHashMap<String, Map<String, Any>>()
        player.spuTracks
            ?.filter { it.id != -1 }
            ?.forEach { track ->
                spuTracks[track.id.toString()] = buildTrackInfo(track, tracks[track.id], TRACK_TYPE_TEXT, track.id == player.spuTrack, spuMap[track.id])
            }
        return spuTracks
    }

    /**
     * Nulls all native objects on the calling thread and releases them on a new thread so the
     * caller doesn't wait; calls made afterwards return early because player is null until
     * createPlayer runs again.
     */
    fun dispose() {
        suspended = false
        released = true
        tracksReported = false
        pendingAudioTrack = null
        pendingSpuTrack = null
        generation++
        pendingSlaves = emptyList()

        handler.removeCallbacks(spuRefreshTask)
        handler.removeCallbacks(retryTask)
        handler.removeCallbacks(retryAvformatTask)
        handler.removeCallbacks(retrySoftwareTask)
        val p = player
        val m = media
        val s = surfaceEntry
        player = null
        media = null
        surfaceEntry = null
        // Listeners are removed first so no event reaches this object while the release runs.
        p?.setEventListener(null)
        m?.setEventListener(null)
        Thread(MediaReleaser(p, this, m, s)).start()
    }

    /**
     * Returns true only when a reopen was posted. The first call sets demux to avformat; a failure
     * after that clears demux unless pinned and returns false, and any other preset demux also
     * blocks the retry.
     */
    fun retryWithAvformat(cause: String): Boolean {
        // Never restart a stream that already played
        if (playbackStarted) return false
        if (avformatTried) {
            if (demux == "avformat" && !avformatPinned) demux = null
            return false
        }
        if (demux != null) return false
        avformatTried = true
        demux = "avformat"
        Log.w(TAG, "No play ($cause), opened again with libavformat : $url")
        // Posted rather than run inline, so the reopen runs later on the main looper, outside the
        // current event callback.
        handler.post(retryAvformatTask)
        return true
    }

    /// Disables hardware decoding for the rest of the session after the decoder
    /// showed no or too few pictures, then reopens the stream.
    fun switchToSoftwareDecoding(reason: String) {
        softwareDecodeForced = true
        Log.w(TAG, "Hardware decoder : $reason, opened again with software decoding : $url")
        handler.post(retrySoftwareTask)
    }

    /**
     * Only for streams with a known duration, at most 3 times and not in the last 60 s. Example:
     * durationMs 3,600,000 and positionMs 3,560,000 lie in that window, so it returns false.
     */
    fun retryPlayback(delayMs: Long): Boolean {
        if (durationMs <= 0 || suspended || retryCount >= 3) return false
        if (positionMs >= durationMs - BACKOFF_WINDOW_POSITION) return false
        retryCount++
        retryPosition = positionMs
        // Stats baselines are reset so the stall check starts over after the reopen.
        lastStatsTime = 0; lastDisplayed = -1; lastLost = -1; stallSince = 0
        lastRetryPosition = retryPosition
        retryFraction = positionFraction
        handler.postDelayed(retryTask, delayMs)
        return true
    }

    override fun onEvent(event: MediaPlayer.Event) {
        // Stop reporting once the video was found unsupported
        if (unsupportedVideo) return
        when (event.type) {
            MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESSelected -> {
                // A video track appears late when it arrives without resolution data, so
                // recheck every time one shows up.
                if (event.esChangedType == IMedia.Track.Type.Video) checkVideoSupport()
                // Only new text tracks after the slaves were added, not yet mapped, while names
                // remain: the n-th such track, with n = spuMap.size, takes the n-th name. Example:
                // with names A and B, the first new track id 12 maps to A and the next to B.
                if (event.type == MediaPlayer.Event.ESAdded && event.esChangedType == IMedia.Track.Type.Text && slavesAdded && event.esChangedID !in spuMap && spuMap.size < spuNames.size) {
                    val seq = spuMap.size
                    spuMap[event.esChangedID] = spuNames[seq]
                    // Restores a slave subtitle chosen before a reopen, found by position since
                    // its id changed.
                    if (pendingSpuIndex == seq) {
                        pendingSpuIndex = null
                        pendingSpuId = event.esChangedID
                        player?.setSpuTrack(event.esChangedID)
                    }
                    // After prepared was sent, new slave tracks schedule a refresh instead of a
                    // new prepared event.
                    if (tracksReported) {
                        handler.removeCallbacks(spuRefreshTask)
                        handler.postDelayed(spuRefreshTask, 300)
                    }
                }
                // Keeps selectedSpu on the last track that isn't a slave or on the requested
                // slave, and undoes slave selections that weren't requested.
                if (event.type == MediaPlayer.Event.ESSelected && event.esChangedType == IMedia.Track.Type.Text) {
                    val id = event.esChangedID
                    if (id in spuMap) {
                        if (id == pendingSpuId) {
                            selectedSpu = id
                        } else {
                            // A slave was selected on its own, restore the previous track
                            player?.setSpuTrack(selectedSpu)
                        }
                    } else selectedSpu = id
                }
                if (disableSubtitles && event.esChangedType == IMedia.Track.Type.Text && player?.spuTrack != -1) {
                    // Only write when a track is selected.
                    player?.setSpuTrack(-1)
                }
            }
            MediaPlayer.Event.Vout -> {
                checkVideoSupport()
            }
            // Buffering at 100 counts as ready; on reopenings sendPrepared still applies pending
            // tracks and adds the slaves.
            MediaPlayer.Event.Buffering -> {
                if (event.buffering < 100f) {
                    startBuffering(reportEvent = true)
                } else {
                    sendPrepared()
                    stopBuffering()
                }
            }
            MediaPlayer.Event.EncounteredError -> {
                // A VOD retry is only tried here once a retry already happened, then the avformat
                // reopen; only when neither applies is the error sent, both as a channel error and
                // as a videoError event.
                if ((retryCount > 0 && retryPlayback(2000)) || retryWithAvformat("error")) return
                // Errors from VLC will be reported here.
                eventSink()?.error("VideoError", "Video player had error", "")
                errorSent = true

                eventSink()?.success(mapOf(
                    "eventType" to "videoError",
                    "error" to "VLC_ERROR"
                ))
            }
            MediaPlayer.Event.TimeChanged -> {
                // Time events arriving while suspended are ignored.
                if (suspended) return
                // When no Buffering 100 came first, the first time tick sends prepared.
                if (!tracksReported) {
                    sendPrepared()
                    stopBuffering()
                }

                if (durationMs > 0) player?.let { p ->
                    if (pendingSeekFraction >= 0f) {
                        if (p.length <= 0) p.setPosition(pendingSeekFraction)
                        pendingSeekFraction = -1f
                        lastPlayerTime = -1
                    } else {
                        val playerTime = p.time
                        val delta = playerTime - lastPlayerTime
                        // Only deltas from 0 to 3000 ms count, so jumps don't move positionMs.
                        // Example: times 10000 then 10450 add 450; a jump to 40000 adds nothing.
                        if (lastPlayerTime >= 0 && delta in 0..3000) positionMs += delta
                        lastPlayerTime = playerTime
                        val position = p.position
                        if (position > 0f) positionFraction = position
                        // After 60 s of progress past the last retry position, the retry budget is
                        // restored.
                        if (positionMs - retryPosition > 60000) retryCount = 0
                        val now = System.currentTimeMillis()
                        if (now - lastStatsTime >= 1000) {
                            lastStatsTime = now
                            media?.stats?.let { s ->
                                val lost = s.lostPictures
                                // A loss counts only when lostPictures grew since an earlier
                                // sample.
                                val picturesLost = lost > lastLost && lastLost >= 0
                                val displayed = s.displayedPictures
                                val picturesShown = displayed != lastDisplayed
                                lastDisplayed = displayed
                                lastLost = lost
                                // Pictures keep getting lost without new ones shown: reopen
                                if (picturesLost && !picturesShown) {
                                    if (stallSince == 0L) stallSince = now
                                    // After 4 s of samples with lost pictures and none shown, the
                                    // stream is reopened at once.
                                    if (now - stallSince >= 4000) retryPlayback(0)
                                } else {
                                    stallSince = 0
                                }
                            }
                        }
                    }
                }

                // Marks the stream as played, which blocks the avformat retry from then on.
                if (event.timeChanged > 0) playbackStarted = true

                // Checked on every time event, so muting holds across reopenings.
                if (muted &&
                    player?.volume != 0) {
                    player?.setVolume(0)
                }

                val now = System.currentTimeMillis()
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now
                    if (videoWidth == 0) checkVideoSupport()

                    // Live streams on hardware decoding: fall back to software decoding when
                    // no picture comes up or most pictures get lost early on
                    if (durationMs <= 0 && hardwareDecoding && !softwareDecodeForced) {
                        // Without a video track the wait restarts, so phases without video don't
                        // count as missing pictures.
                        if (player?.currentVideoTrack == null) {
                            noPictureSince = 0
                        } else {
                            media?.stats?.let { stats ->
                                if (!pictureSeen) {
                                    val displayed = stats.displayedPictures
                                    if (displayed > 0) {
                                        pictureSeen = true
                                        firstPictureTime = now
                                        lastPictureCheck = now
                                        shownPictures = displayed
                                        lostPicturesBase = stats.lostPictures
                                    } else {
                                        if (noPictureSince == 0L) noPictureSince = now
                                        if (now - noPictureSince >= 6000) {
                                            switchToSoftwareDecoding("no picture in 6 s")
                                        }
                                    }
                                } else if (now - firstPictureTime <= 30000 && now - lastPictureCheck >= 6000) {
                                    val displayed = stats.displayedPictures
                                    val shown = displayed - shownPictures
                                    val lost = stats.lostPictures
                                    val lostCount = lost - lostPicturesBase
                                    // Example: 15 shown and 70 lost switches, as 70 > 60 and 70 >
                                    // 45; 30 shown and 70 lost does not, as 70 < 90, and starts a
                                    // new window.
                                    if (lostCount > 60 && lostCount > shown * 3) {
                                        switchToSoftwareDecoding("$shown pictures shown and $lostCount lost in 6 s")
                                    } else {
                                        lastPictureCheck = now
                                        shownPictures = displayed
                                        lostPicturesBase = lost
                                    }
                                }
                            }
                        }
                    }

                    // bufferedPosition repeats the current position, since no buffered length is
                    // read.
                    val position = getCurrentPosition()
                    eventSink()?.success(mapOf(
                        "eventType" to "playing",
                        "currentPosition" to position,
                        "bufferedPosition" to position,
                        "duration" to getDuration()
                    ))
                }
            }
            MediaPlayer.Event.EndReached -> {
                // An end before the last 60 s of a known duration reopens the stream; otherwise a
                // stream that never played gets the avformat retry, and only then completed is
                // sent.
                if (retryPlayback(0) || retryWithAvformat("end")) return
                eventSink()?.success(mapOf(
                    "eventType" to "completed"
                ))
            }
        }
    }

    companion object {
        //Constants
        private const val TAG = "VlcEngine"
        /**
         * Size of the texture and window before the real video size is known.
         */
        private const val WIDTH = 1280
        private const val HEIGHT = 720
        // VOD reconnect window before the end (ms)
        private const val BACKOFF_WINDOW_POSITION = 60000
        private const val TRACK_TYPE_AUDIO = 1
        private const val TRACK_TYPE_TEXT = 3

        /**
         * Shared by all players in the process and replaced when createPlayer sees a different
         * option list.
         */
        var libVLC: LibVLC? = null
        var libVlcOptions: ArrayList<String>? = null

        /**
         * Resolved once on first use; when the value is null, clearTracksCache and
         * releaseSurfaceLooper do nothing.
         */
        val mediaTracksField: Lazy<Any?> = lazy(FieldLookup(1))
        val voutHelperField: Lazy<Any?> = lazy(FieldLookup(2))

        // Quits the looper of the vout's SurfaceTexture thread once its texture is gone.
        @JvmStatic
        fun releaseSurfaceLooper(player: MediaPlayer) {
            try {
                val field = voutHelperField.value as Field? ?: return
                val helper = field.get(player.vlcVout) ?: return
                val helperClass = helper.javaClass
                val textureField = helperClass.getDeclaredField("mSurfaceTexture")
                textureField.isAccessible = true
                // A texture still present keeps its thread running; reflection failures only log a
                // warning.
                if (textureField.get(helper) != null) return
                val looperField = helperClass.getDeclaredField("mLooper")
                looperField.isAccessible = true
                (looperField.get(helper) as? Looper)?.quit()
            } catch (e: Exception) {
                Log.w(TAG, "SurfaceTexture thread: " + e.message)
            }
        }

        // Drops the media's cached track list so libvlc reads it again.
        fun clearTracksCache(media: Media) {
            val field = mediaTracksField.value as Field? ?: return
            // Locks on the media object while clearing the field; a failing set only logs a
            // warning.
            synchronized(media) {
                try {
                    field.set(media, null)
                } catch (e: Exception) {
                    Log.w(TAG, "Tracks refresh: " + e.message)
                }
            }
        }

        /**
         * External subtitles take their slave name as language and the label External; other
         * tracks take their description, or the libvlc entry name when there is no language, else
         * an empty label. Width and height are always 0 and every track is marked supported.
         */
        fun buildTrackInfo(description: MediaPlayer.TrackDescription,
                           track: IMedia.Track?,
                           groupType: Int,
                           isSelected: Boolean,
                           externalName: String?
        ): Map<String, Any> {
            val language = externalName ?: (track?.language ?: "")
            val label = if (externalName != null) {
                "External"
            } else if (!track?.description.isNullOrEmpty()) {
                track!!.description
            } else if (language.isEmpty()) {
                description.name ?: ""
            } else {
                ""
            }
            return mapOf(
                "id" to description.id.toString(),
                "label" to label,
                "format" to (track?.codec ?: ""),
                "lang" to language,
                "groupType" to groupType,
                "bitrate" to (track?.bitrate ?: 0).toString(),
                "width" to 0,
                "height" to 0,
                "isSelected" to isSelected,
                "isSupported" to true
            )
        }
    }

}

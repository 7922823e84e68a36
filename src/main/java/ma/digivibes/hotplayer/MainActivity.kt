/*
 * Hosts the Flutter activity, connects its method and event channels to native handlers, and keeps
 * the playback state those handlers share. That state includes the ExoPlayer, its Surface and
 * texture entry, flags for errors, suspension and seeking, and the last position. Progress is
 * reported by posting a PositionReporter to a main-thread Handler, and each start first removes
 * any pending post. onDestroy tears down in order: the VoiceRecorder's channels, then the
 * VlcPlayer and the libVLC it shares, then the ExoPlayer.
 */
package ma.digivibes.hotplayer

import android.os.Handler
import android.os.Looper
import android.view.Surface

import androidx.media3.common.util.Log
import androidx.media3.exoplayer.ExoPlayer

import app.player.MethodCallDispatcher
import app.player.NoRetryOnClientErrorPolicy
import app.player.PlaybackEventHandler
import app.player.PlayerDispatcher
import app.player.PositionReporter
import app.player.VlcPlayer
import app.player.VoiceRecorder

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

class MainActivity: FlutterActivity() {

    /**
     * Once set, playback errors are reported only once and startProgressUpdates stops scheduling.
     * releasePlayer clears it again.
     */
    var errorReported = false
    var suspended = false
    var suspendedPosition = 0L
    var seeking = false
    var muted = false
    var isLive = false
    var suspendedPlaying = false

    /**
     * When this is null, events sent with a safe call are dropped without notice.
     */
    @JvmField var eventSink: EventChannel.EventSink? = null
    val methodChannelName = "get_installer"
    val playerChannelName = "com.example.test_video/player"
    val eventChannelName = "com.example.test_video/player_events"
    @JvmField var lastFrameTimeMs = System.currentTimeMillis()

    @JvmField var player: ExoPlayer? = null
    var playerPrepared = false
    var surface: Surface? = null
    var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
    var textureReady = false
    var positionRunnable: PositionReporter? = null
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    var useVlc = false
    var vlcPlayer: VlcPlayer? = null
    var voiceRecorder: VoiceRecorder? = null
    val loadErrorPolicy = NoRetryOnClientErrorPolicy()

    companion object {
        /** Reports an unsupported video size once and stops playback. */
        @JvmStatic
        fun reportUnsupportedVideo(activity: MainActivity, width: Int, height: Int) {
            // Further calls do nothing until releasePlayer resets the flag. For width 1920 and
            // height 1080 the event error text is "VIDEO_NOT_SUPPORTED 1920x1080".
            if (!activity.errorReported) {
                activity.errorReported = true
                Log.d("-------> PlayerError", "Media3 video not supported ${width}x$height")
                activity.stopProgressUpdates()
                activity.player?.stop()
                activity.eventSink?.success(
                    mapOf(
                        "eventType" to "videoError",
                        "error" to "VIDEO_NOT_SUPPORTED ${width}x$height"
                    )
                )
            }
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Set before the base class configures the engine, so the flag is already in place while
        // that runs.
        FlutterRenderer.debugForceSurfaceProducerGlTextures = true
        super.configureFlutterEngine(flutterEngine)

        // All channels use the same binary messenger. The handlers get this activity and read or
        // change its public fields.
        voiceRecorder = VoiceRecorder(this, flutterEngine.dartExecutor.binaryMessenger)
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
            .setStreamHandler(PlaybackEventHandler(this))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
            .setMethodCallHandler(MethodCallDispatcher(this, 1))

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, playerChannelName)
            .setMethodCallHandler(PlayerDispatcher(0, this, flutterEngine))
    }

    /**
     * The flags are reset so the next playback starts clean. The player is stopped and cleared
     * before release. Nulling each reference turns later safe calls into no-ops, so repeated calls
     * are harmless.
     */
    fun releasePlayer() {
        suspended = false
        errorReported = false
        stopProgressUpdates()

        player?.stop()
        player?.clearMediaItems()
        player?.release()
        player = null

        surface?.release()
        surface = null

        textureEntry?.release()
        textureEntry = null

        textureReady = false
    }

    /**
     * A null player gives 0. A negative duration, which ExoPlayer reports when the length is
     * unknown, is also clamped to 0.
     */
    fun getDurationMs(): Long {
        val d = player?.duration ?: 0L
        return if (d >= 0) d else 0L
    }

    fun startProgressUpdates() {
        // Any earlier runnable is removed first, so repeated calls never leave two posts queued.
        stopProgressUpdates()
        if (errorReported) {
            return
        }
        positionRunnable = PositionReporter(this)
        // Posts once to the main thread. Nothing here makes it repeat.
        mainHandler.post(positionRunnable!!)
    }

    fun stopProgressUpdates() {
        // removeCallbacks drops only pending posts of this exact instance.
        positionRunnable?.let { mainHandler.removeCallbacks(it) }
        positionRunnable = null
    }

    override fun onDestroy() {
        voiceRecorder?.cancelRecording()
        voiceRecorder?.methodChannel?.setMethodCallHandler(null)
        voiceRecorder?.eventChannel?.setStreamHandler(null)
        voiceRecorder = null

        vlcPlayer?.dispose()
        vlcPlayer = null
        // libVLC and its options are held on VlcPlayer, not on the instance. They are released and
        // nulled after the instance is disposed.
        VlcPlayer.libVLC?.release()
        VlcPlayer.libVLC = null
        VlcPlayer.libVlcOptions = null

        // The ExoPlayer resources are freed before the base class destroys the activity.
        releasePlayer()
        super.onDestroy()
    }

    override fun onPause() {
        voiceRecorder?.let { recorder ->
            if (recorder.audioRecord != null) {
                recorder.cancelRecording()
                recorder.emitEvent("error", mapOf("code" to "cancelled"))
                VoiceRecorder.emitSimpleEvent(recorder, "end")
            }
        }
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        voiceRecorder?.let { recorder ->
            if (requestCode == 4711) {
                recorder.pendingResult?.success(recorder.getPermissionStatus())
                recorder.pendingResult = null
            }
        }
    }
}

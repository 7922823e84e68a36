/*
 * Records microphone audio and passes it to Dart through Flutter channels: calls on
 * "hotplayer/voice" go to a MethodCallDispatcher, and results travel as maps on the
 * "hotplayer/voice/events" stream. The AudioRecord, its thread and pcmBuffer are shared state.
 * stopRecording tears them down and turns the buffered PCM into a WAV event, while cancelRecording
 * tears them down silently. Both do nothing unless a recorder is active.
 */
package app.player

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ma.digivibes.hotplayer.MainActivity

/**
 * Capture micro native via AudioRecord; l'audio enregistré est émis en WAV sur le canal d'événements.
 */
class VoiceRecorder(
    val activity: MainActivity,
    messenger: BinaryMessenger,
) : EventChannel.StreamHandler {
    val methodChannel = MethodChannel(messenger, "hotplayer/voice")
    val eventChannel = EventChannel(messenger, "hotplayer/voice/events")

    /**
     * Null before Dart subscribes and after onCancel; emitEvent then drops events silently.
     */
    var eventSink: EventChannel.EventSink? = null
    var pendingResult: MethodChannel.Result? = null

    var audioRecord: AudioRecord? = null
    var recordThread: Thread? = null
    /**
     * Volatile so that a thread other than the one calling stop or cancel sees the flag cleared.
     */
    @Volatile var isRecording = false

    var noiseFloor = Int.MAX_VALUE
    val pcmBuffer = ByteArrayOutputStream()
    var speechThreshold = 500
    var maxRecordMs = 12000L
    var speechPauseMs = 1200L
    var noSpeechTimeoutMs = 7000L
    var startTimeMs = 0L
    var speechStartMs = 0L
    var lastSpeechMs = 0L
    var chunkCount = 0
    var peakLevel = 0

    val mainHandler = Handler(Looper.getMainLooper())

    init {
        methodChannel.setMethodCallHandler(MethodCallDispatcher(this, 2))
        eventChannel.setStreamHandler(this)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }
    override fun onCancel(arguments: Any?) { eventSink = null }

    fun getAppContext(): Context = activity.applicationContext

    fun getPermissionStatus(): String {
        if (ContextCompat.checkSelfPermission(getAppContext(),
                android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            return "granted"
        val asked = getAppContext().getSharedPreferences("hotplayer_voice", 0)
            .getBoolean("asked", false)
        // Permanently denied only when the "asked" flag is set and no rationale should be shown; a
        // user never asked gets "denied".
        val shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.RECORD_AUDIO)
        return if (asked && !shouldShow) "permanentlyDenied" else "denied"
    }

    /**
     * Prepends the type key; because Map plus keeps right-hand values, a payload entry named
     * "type" would replace it.
     */
    fun emitEvent(type: String, payload: Map<String, Any?>) { eventSink?.success(mapOf("type" to type) + payload) }

    fun stopRecording() {
        val ar = audioRecord ?: return
        // Clearing audioRecord first makes a second stop or cancel return early at the elvis check.
        audioRecord = null; isRecording = false
        try { ar.stop() } catch (_: IllegalStateException) {}
        // Waits at most 500 ms for the thread before release; if it is still running, teardown
        // goes on anyway.
        recordThread?.join(500); recordThread = null
        ar.release()
        emitSimpleEvent(this, "endOfSpeech")
        val durationMs = SystemClock.elapsedRealtime() - startTimeMs
        // Copies and empties the buffer under its lock, so no write lands between the copy and the
        // reset.
        val pcm = synchronized(pcmBuffer){ val d = pcmBuffer.toByteArray(); pcmBuffer.reset(); d }
        // An empty capture or a peak below 300 is reported as noMatch instead of audio, still
        // followed by end.
        if (pcm.isEmpty() || peakLevel < 300) { emitEvent("error", mapOf("code" to "noMatch")); emitSimpleEvent(this, "end"); return }
        // WAV = 44-byte header + PCM de 16-bit mono
        val hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII)); putInt(36 + pcm.size); put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII)); putInt(16); putShort(1); putShort(1)
            // 16000 Hz, byte rate 16000 × 1 channel × 2 bytes = 32000, block align 2, 16 bits;
            // 32000 PCM bytes make one second and a RIFF size of 32036.
            putInt(16000); putInt(32000); putShort(2); putShort(16)
            put("data".toByteArray(Charsets.US_ASCII)); putInt(pcm.size)
        }.array()
        val wav = hdr + pcm
        emitEvent("recorded", mapOf("audio" to wav, "format" to "wav", "durationMs" to durationMs, "peak" to peakLevel))
        emitSimpleEvent(this, "end")
    }

    fun cancelRecording() {
        val ar = audioRecord ?: return; audioRecord = null; isRecording = false
        try { ar.stop() } catch (_: IllegalStateException) {}
        recordThread?.join(500); recordThread = null; ar.release()
        // Unlike stopRecording, emits no events and throws away the captured PCM.
        synchronized(pcmBuffer) { pcmBuffer.reset() }
    }

    companion object {
        @JvmStatic
        fun emitSimpleEvent(recorder: VoiceRecorder, s: String) { recorder.emitEvent(s, emptyMap()) }
    }
}

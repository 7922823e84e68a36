/*
 * Answers the small method channels the activity and the voice recorder open, and the integer kind
 * picks which call set runs. Kind 1 answers the installer query for MainActivity on
 * "get_installer". Kind 2 answers the voice calls on "hotplayer/voice" for a VoiceRecorder: the
 * permission status and request, and starting, stopping and cancelling a take. A take reads 16 kHz
 * mono 16-bit PCM on its own thread through AudioCaptureTask mode 0, and the recorder's
 * per-take state is reset before each start.
 */
package app.player

import android.Manifest
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock

import androidx.core.app.ActivityCompat

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import ma.digivibes.hotplayer.MainActivity

class MethodCallDispatcher(
    val owner: Any,
    val kind: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            1 -> {
                val activity = owner as MainActivity
                if (call.method == "getInstallerSource") {
                    @Suppress("DEPRECATION")
                    val installer = activity.packageManager.getInstallerPackageName(activity.packageName)
                    // A null installer name is reported as unknown.
                    result.success(installer ?: "unknown")
                } else {
                    result.notImplemented()
                }
            }
            else -> {
                val recorder = owner as VoiceRecorder
                when (call.method) {
                    "getPermissionStatus" -> result.success(recorder.getPermissionStatus())

                    "requestPermission" -> {
                        if (recorder.getPermissionStatus() == "granted") {
                            result.success("granted")
                            return
                        }
                        // The asked flag lets getPermissionStatus tell a refused request from one
                        // never made. MainActivity answers pendingResult once the system replies.
                        recorder.getAppContext().getSharedPreferences("hotplayer_voice", 0)
                            .edit().putBoolean("asked", true).apply()
                        recorder.pendingResult = result
                        ActivityCompat.requestPermissions(
                            recorder.activity, arrayOf(Manifest.permission.RECORD_AUDIO), 4711
                        )
                    }

                    "startRecording" -> {
                        if (recorder.getPermissionStatus() != "granted") {
                            result.error("PERMISSION_DENIED", "Microphone permission not granted", null)
                            return
                        }
                        if (recorder.audioRecord != null) {
                            result.error("ALREADY_RECORDING", "A recording is already running", null)
                            return
                        }
                        val minSize = AudioRecord.getMinBufferSize(
                            16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                        )
                        @Suppress("MissingPermission")
                        val audioRecord = AudioRecord(
                            MediaRecorder.AudioSource.MIC, 16000, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, 6400)
                        )
                        if (audioRecord.state != AudioRecord.STATE_INITIALIZED) {
                            audioRecord.release()
                            result.error("RECORDER_UNAVAILABLE", "The microphone could not be opened", null)
                            return
                        }
                        // Per-take state read by DispatchTask mode 0 starts over.
                        synchronized(recorder.pcmBuffer) { recorder.pcmBuffer.reset() }
                        recorder.noiseFloor = Int.MAX_VALUE
                        recorder.speechThreshold = 500
                        recorder.startTimeMs = SystemClock.elapsedRealtime()
                        recorder.speechStartMs = 0L
                        recorder.lastSpeechMs = 0L
                        recorder.chunkCount = 0
                        recorder.peakLevel = 0
                        recorder.audioRecord = audioRecord
                        recorder.isRecording = true
                        audioRecord.startRecording()
                        recorder.recordThread = Thread(AudioCaptureTask(recorder, audioRecord, 0)).also { it.start() }
                        result.success(null)
                    }

                    "stopRecording" -> {
                        recorder.stopRecording()
                        result.success(null)
                    }

                    "cancelRecording" -> {
                        recorder.cancelRecording()
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }
}

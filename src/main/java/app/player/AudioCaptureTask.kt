/*
 * Runs one step of VoiceRecorder's capture, chosen by mode: a loop that reads PCM from the
 * AudioRecord, measures each chunk's peak, appends the chunk to pcmBuffer and posts the peak
 * through mainHandler, or a stop request. Stop requests act only while the recorder still holds
 * the same AudioRecord, so tasks left from an earlier session do nothing.
 */
package app.player

import android.media.AudioRecord
import kotlin.math.abs

class AudioCaptureTask internal constructor(
    private val recorder: VoiceRecorder,
    private val audioRecord: AudioRecord,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> { // recordLoop
                val buffer = ByteArray(3200)
                while (recorder.isRecording) {
                    val bytesRead = audioRecord.read(buffer, 0, buffer.size)
                    // A negative read ends the loop and posts a stop request instead of retrying.
                    if (bytesRead < 0) {
                        recorder.mainHandler.post(AudioCaptureTask(recorder, audioRecord, 2))
                        break
                    }
                    if (bytesRead == 0) continue
                    var peak = 0
                    var i = 0
                    // Samples are little-endian signed 16-bit: bytes 0x00, 0x80 give -32768,
                    // magnitude 32768; an odd trailing byte is skipped.
                    while (i + 1 < bytesRead) {
                        val sample = ((buffer[i].toInt() and 0xFF) or (buffer[i + 1].toInt() shl 8)).toShort()
                        val magnitude = abs(sample.toInt())
                        if (magnitude > peak) peak = magnitude
                        i += 2
                    }
                    synchronized(recorder.pcmBuffer) {
                        recorder.pcmBuffer.write(buffer, 0, bytesRead)
                    }
                    recorder.mainHandler.post(DispatchTask(recorder, audioRecord, peak, 0))
                }
            }
            1 -> { // stop
                if (recorder.audioRecord === audioRecord) {
                    recorder.stopRecording()
                }
            }
            else -> { // stop after a failed read
                if (recorder.audioRecord === audioRecord) {
                    recorder.stopRecording()
                }
            }
        }
    }
}

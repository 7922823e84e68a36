/*
 * Runs one deferred call chosen by mode, holding its three arguments as untyped fields and casting
 * them back when run. Mode 0 is the voice recorder's per-chunk step, posted by the capture loop:
 * it emits a level event and decides from the peak whether to keep recording, stop, or cancel with
 * a noMatch error. Mode 1 ends a view transition before passing payload on, mode 2 only reads
 * fragment state, and every other mode hands its arguments to a single call.
 */
package app.player

import android.graphics.Rect
import android.media.AudioRecord
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.B0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.m_2
import androidx.fragment.app.w0_2
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.preload.BasePreloadManager
import androidx.media3.exoplayer.source.preload.PreloadException
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The mode given here must match the argument types, since each branch casts without checking and
 * a mismatch throws ClassCastException when run.
 */
class DispatchTask internal constructor(
    private val receiver: Any?,
    private val argument: Any?,
    private val payload: Any?,
    private val mode: Int
) : Runnable {

    override fun run() {
        // Any mode outside 0..15 runs the final branch.
        when (mode) {
            0 -> { // dispatchAmplitude
                val peak = this.payload as Int
                val recorder = receiver as VoiceRecorder
                val entity = argument as AudioRecord
                // Chunks posted for an AudioRecord the recorder no longer holds are ignored.
                if (recorder.audioRecord === entity) {
                    val now = SystemClock.elapsedRealtime()
                    recorder.peakLevel = max(recorder.peakLevel, peak)
                    recorder.chunkCount++
                    recorder.emitEvent("level", mapOf("value" to sqrt(peak / 32767.0).coerceIn(0.0, 1.0)))
                    // During the first three chunks noiseFloor keeps the smaller of itself and each
                    // peak, and speechThreshold becomes three times it but at least 500; a
                    // quietest peak of 400 gives 1200, one of 100 gives 500.
                    if (recorder.chunkCount <= 3) {
                        recorder.noiseFloor = min(recorder.noiseFloor, peak)
                        recorder.speechThreshold = max(500, recorder.noiseFloor * 3)
                    }
                    // After those three chunks a peak at or above speechThreshold counts as loud:
                    // speechStartMs records the first loud moment and lastSpeechMs the latest.
                    if (peak >= recorder.speechThreshold && recorder.chunkCount > 3) {
                        if (recorder.speechStartMs == 0L) recorder.speechStartMs = now
                        recorder.lastSpeechMs = now
                    }
                    val totalTime = now - recorder.startTimeMs
                    val speechStart = recorder.speechStartMs
                    // Checked in order: a gap of speechPauseMs after the last loud chunk stops; no
                    // loud chunk by noSpeechTimeoutMs stops if any peak reached 300, otherwise
                    // cancels and emits noMatch then end; failing both, maxRecordMs caps the total
                    // length.
                    if (speechStart != 0L && now - recorder.lastSpeechMs >= recorder.speechPauseMs) {
                        recorder.stopRecording()
                    } else if (speechStart == 0L && totalTime >= recorder.noSpeechTimeoutMs) {
                        if (recorder.peakLevel >= 300) {
                            recorder.stopRecording()
                        } else {
                            recorder.cancelRecording()
                            recorder.emitEvent("error", mapOf("code" to "noMatch"))
                            VoiceRecorder.emitSimpleEvent(recorder, "end")
                        }
                    } else if (totalTime >= recorder.maxRecordMs) {
                        recorder.stopRecording()
                    }
                }
            }
            1 -> { // end the view transition, then report back
                this.payload as e_2
                (receiver as ViewGroup).endViewTransition(argument as View?)
                payload.c.a_3.c(payload)
            }
            2 -> {
                this.payload as m_2
                val inFragment = (receiver as B0_2).c
                val outFragment = (argument as B0_2).c
                val isPop = payload.o
                // The callback is only read; nothing is invoked on it.
                if (isPop) outFragment.enterTransitionCallback else inFragment.enterTransitionCallback
            }
            // The remaining modes hand receiver, argument and payload to one call; mode 5 passes
            // payload uncast, and mode 12 takes the TaskCompletionSource as argument and
            // FirebaseApp as payload, the reverse of mode 11.
            3 ->
                w0_2.b(argument as View, payload as Rect)

            4 ->
                (argument as SettableFuture<Any?>).setFuture(Futures.transformAsync(receiver as ListenableFuture<Any?>, payload as AsyncFunction<Any?, Any?>, MoreExecutors.directExecutor()))

            5 ->
                (receiver as SettableFuture<Any?>).let { future -> if (!future.isCancelled) try { (argument as Runnable).run(); future.set(payload) } catch (e: Throwable) { future.setException(e) } }

            6 ->
                (receiver as AudioRendererEventListener.EventDispatcher).inputFormatChanged(
                    argument as Format, payload as DecoderReuseEvaluation?
                )

            7 ->
                (argument as DrmSessionEventListener).onDrmSessionManagerError(
                    (receiver as DrmSessionEventListener.EventDispatcher).windowIndex,
                    receiver.mediaPeriodId, payload as Exception
                )

            8 ->
                // onPreloadError is protected: reached by reflection, it posts this same step.
                BasePreloadManager::class.java.getDeclaredMethod("onPreloadError", PreloadException::class.java, MediaSource::class.java)
                    .also { it.isAccessible = true }.invoke(receiver as BasePreloadManager<*, *>, argument as PreloadException, payload as MediaSource)

            9 ->
                CrashlyticsCore.i(
                    receiver as CrashlyticsCore, argument as Throwable, payload as Map<*, *>
                )

            10 ->
                FlutterFirebaseAnalyticsPlugin.d(
                    receiver as FlutterFirebaseAnalyticsPlugin, argument as String, payload as TaskCompletionSource<*>
                )

            11 ->
                FlutterFirebaseCorePlugin.n(
                    receiver as FlutterFirebaseCorePlugin, argument as FirebaseApp, payload as TaskCompletionSource<*>
                )

            12 ->
                FlutterFirebaseCrashlyticsPlugin.e(
                    receiver as FlutterFirebaseCrashlyticsPlugin, argument as TaskCompletionSource<*>, payload as FirebaseApp
                )

            13 ->
                WebViewClientProxyApi.WebViewClientCompatImpl.p(
                    receiver as WebViewClientProxyApi.WebViewClientCompatImpl,
                    argument as WebView?, payload as ClientCertRequest
                )

            14 ->
                WebViewClientProxyApi.WebViewClientCompatImpl.A(
                    receiver as WebViewClientProxyApi.WebViewClientCompatImpl,
                    argument as WebView?, payload as WebResourceRequest
                )

            15 ->
                WebViewClientProxyApi.WebViewClientImpl.s(
                    receiver as WebViewClientProxyApi.WebViewClientImpl,
                    argument as WebView?, payload as WebResourceRequest
                )

            else ->
                WebViewClientProxyApi.WebViewClientImpl.j(
                    receiver as WebViewClientProxyApi.WebViewClientImpl,
                    argument as WebView?, payload as ClientCertRequest
                )
        }
    }
}

/*
 * Routes several unrelated callbacks through one class, and the integer kind picks which behavior
 * runs. One instance can therefore act as a Flutter method-channel handler, an analytics-listener
 * event, a store callback or a database converter. The method-channel path drives either a
 * VlcPlayer kept on the activity or an ExoPlayer built on initialize. State such as player,
 * vlcPlayer, muted, suspended, isLive, suspendedPosition and eventSink lives on the activity between
 * calls. The database paths work on a SQLiteDatabase passed in: one prunes events that reached the
 * retry limit, and the other loads a batch of stored events across priorities and attaches their
 * metadata rows. Player methods only act on whatever player the activity already holds, so
 * initialize has to come before them.
 */
package app.player

import android.app.ActivityManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import android.util.SparseArray
import android.view.Surface

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.DeviceInfo
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.Log
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import codec.DecoderSupport

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.Locale

import kotlin.math.roundToInt

import ma.digivibes.hotplayer.MainActivity

import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

import store.EventMetadata
import store.EventStore
import store.Converter
import upload.EventStoreHolder

/**
 * kind 값에 따라 메서드 채널 호출, 분석 리스너 이벤트, 이벤트 저장소 작업을 처리하는 디스패처.
 */
class PlayerDispatcher(
    val kind: Int,
    val owner: Any?,
    val payload: Any?,
) :
    MethodChannel.MethodCallHandler,
    ListenerSet.Event<AnalyticsListener>,
    ListenerSet.IterationFinishedEvent<AnalyticsListener>,
    SynchronizationGuard.CriticalSection<Any?>,
    Converter<Any?, Any?> {

    /**
     * With kind 12, deletes the event rows whose ids are in payload. Any other kind reads payload
     * as a map from transport name to dropped count and records each entry as an invalid-payload
     * drop. Both branches need owner to be an EventStoreHolder, and both return null.
     */
    override fun execute(): Any? {
        when (kind) {
            12 -> {
                val eventStore = (owner as EventStoreHolder).eventStore as EventStore
                val eventIds = payload as Iterable<*>
                // An empty id collection is skipped, so no DELETE statement is compiled or run for
                // it.
                if (eventIds.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.toInClause(eventIds)
                    eventStore.getDatabase().compileStatement(sql).execute()
                }
                return null
            }
            else -> {
                val holder = owner as EventStoreHolder
                // Each entry must be String to Int. Any other key or value type throws
                // ClassCastException at the casts below.
                for ((key, value) in payload as HashMap<*, *>) {
                    // recordDropped takes its count as a Long, so the Int value is widened here.
                    val count = (value as Int).toLong()
                    val reason = LogEventDropped.Reason.INVALID_PAYLOD
                    val transportName = key as String
                    (holder.metricsCounter as EventStore).recordDropped(count, reason, transportName)
                }
                return null
            }
        }
    }

    /**
     * Works on the database handed in as input, with owner as the EventStore. Kind 14 runs the SQL
     * in payload, then counts and deletes events with 16 or more attempts, and returns null. Any
     * other kind reads payload as a TransportContext and returns a list of stored events with their
     * metadata merged in.
     */
    override fun apply(input: Any?): Any? = when (kind) {
        14 -> {
            val database = input as SQLiteDatabase
            val eventStore = owner as EventStore
            // This statement runs before the count query, so any rows it changes are already
            // visible to the SELECT below.
            database.compileStatement(payload as String).execute()
            // 재시도 한도에 도달한 이벤트 수를 전송 이름별로 기록한 뒤 삭제한다.
            val cursor = database.rawQuery(
                "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                null
            )
            // The finally block closes the cursor even when recordDropped throws.
            try {
                while (cursor.moveToNext()) {
                    val count = cursor.getInt(0)
                    val transportName = cursor.getString(1)
                    // Example: three rows at 16 or more attempts for one transport and one row for
                    // another give two calls, with counts 3 and 1, each tagged
                    // MAX_RETRIES_REACHED.
                    eventStore.recordDropped(count.toLong(), LogEventDropped.Reason.MAX_RETRIES_REACHED, transportName)
                }
            } finally {
                cursor.close()
            }
            // The delete runs after the counts are recorded and uses the same threshold of 16, so
            // every removed row has been counted once.
            database.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
            null
        }
        else -> {
            val database = input as SQLiteDatabase
            val eventStore = owner as EventStore
            val config = eventStore.config
            val eventQuery = payload as TransportContext
            // Events for the query's own priority are loaded first, up to loadBatchSize.
            val events = eventStore.loadEvents(database, eventQuery, config.loadBatchSize)
            // Fills any remaining room from the other Priority values, in their declared order,
            // and skips the priority already loaded above.
            for (priority in Priority.values()) {
                if (priority != eventQuery.priority) {
                    // Example: a batch size of 100 with 70 events loaded leaves 30 for the next
                    // priority. Once the list is full, the loop stops.
                    val remaining = config.loadBatchSize - events.size
                    if (remaining <= 0) {
                        break
                    }
                    events.addAll(eventStore.loadEvents(database, eventQuery.withPriority(priority), remaining))
                }
            }
            // Maps each event id to its metadata set. Because the set is a HashSet, equal
            // name/value pairs for one event collapse into one entry.
            val metaMap = HashMap<Long, MutableSet<EventMetadata>>()
            val sql =
                StringBuilder(
                    "event_id IN ("
                )

            // Builds a comma-separated id list with no trailing comma. For example, ids 4, 9 and
            // 12 give the selection event_id IN (4,9,12).
            for (i in events.indices) {
                sql.append(events[i].id)
                if (i < events.size - 1) {
                    sql.append(',')
                }
            }
            sql.append(')')
            // The cursor from this query is closed by use, even if reading a row throws.
            database
                .query(
                    "event_metadata",
                    arrayOf("event_id", "name", "value"),
                    sql.toString(),
                    null,
                    null,
                    null,
                    null
                )
                .use {
                    while (it.moveToNext()) {
                        // getOrPut creates the set the first time an event id appears. Later rows
                        // for the same id add to that set.
                        metaMap.getOrPut(it.getLong(0)) { HashSet() }
                            .add(EventMetadata(it.getString(1), it.getString(2)))
                    }
                }
            // A list iterator lets each event be replaced in place, so the loaded order and the
            // list size stay the same.
            val mutableIterator = events.listIterator()
            while (mutableIterator.hasNext()) {
                var next = mutableIterator.next()
                // Events with no metadata rows are left as loaded.
                if (!metaMap.containsKey(next.id)) {
                    continue
                }
                // Metadata is added through the event's builder. A new PersistedEvent with the same
                // id and context then replaces the old entry at this position.
                val builder = next.event.toBuilder()
                metaMap[next.id]!!.forEach {
                    builder.addMetadata(it.key, it.value)
                }
                next =
                    PersistedEvent.create(
                        next.id,
                        next.transportContext,
                        builder.build()
                    )
                mutableIterator.set(next)
            }
            // Returns the same mutable list that loadEvents produced, now holding the merged
            // entries.
            events
        }
    }

    /**
     * Forwards one analytics event to the listener by calling the AnalyticsListener callback chosen
     * by kind. owner is cast to the event time, and payload is cast to the type that callback
     * takes. Kind 4, kind 11 and any other unlisted kind fall to the CueGroup branch.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun invoke(listener: AnalyticsListener) {
        when (kind) {
            1 -> listener.onPlaybackParametersChanged(owner as AnalyticsListener.EventTime, payload as PlaybackParameters)
            2 -> listener.onTrackSelectionParametersChanged(owner as AnalyticsListener.EventTime, payload as TrackSelectionParameters)
            3 -> listener.onAvailableCommandsChanged(owner as AnalyticsListener.EventTime, payload as Player.Commands)
            5 -> listener.onAudioAttributesChanged(owner as AnalyticsListener.EventTime, payload as AudioAttributes)
            6 -> listener.onMetadata(owner as AnalyticsListener.EventTime, payload as Metadata)
            7 -> listener.onTracksChanged(owner as AnalyticsListener.EventTime, payload as Tracks)
            // The suppressed unchecked cast only checks that payload is a List. Element types are
            // not checked at runtime.
            8 -> listener.onCues(owner as AnalyticsListener.EventTime, payload as List<Cue>)
            9 -> listener.onDeviceInfoChanged(owner as AnalyticsListener.EventTime, payload as DeviceInfo)
            10 -> listener.onVideoSizeChanged(owner as AnalyticsListener.EventTime, payload as VideoSize)
            else -> listener.onCues(owner as AnalyticsListener.EventTime, payload as CueGroup)
        }
    }

    /**
     * Handles every Flutter player call in a fixed order. isUnsupportedSize is answered first,
     * then an initialize with the vlc engine. Next, any call goes to an existing VLC engine if one
     * is held. Everything else falls through to the ExoPlayer handling at the end.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This query is answered before owner is cast, so it needs no activity or player. Missing
        // arguments default to an empty codec string and a size of 0 by 0.
        if (call.method == "isUnsupportedSize") {
            val value = call.argument<String>("codec") ?: ""
            val codec = DecoderSupport.mimeTypeFor(value)
            val width = call.argument<Int>("width") ?: 0
            val height = call.argument<Int>("height") ?: 0
            result.success(DecoderSupport.isUnsupportedSize(width, height, codec))
            return
        }
        // For every other method, owner must be the MainActivity.
        val activity = owner as MainActivity
        val isInit = call.method == "initialize"
        if (isInit) {
            // Every initialize disposes and clears the old VLC engine. An initialize for another
            // engine therefore leaves VLC mode and falls through to the ExoPlayer branch.
            activity.vlcPlayer?.dispose()
            activity.vlcPlayer = null
            if (call.argument<String>("engine") == "vlc") {
                // The ExoPlayer initialize below calls releasePlayer once its buffer values have
                // passed.
                activity.releasePlayer()
                // payload must be the FlutterEngine, whose renderer is handed to the engine.
                val vlcEngine = VlcPlayer(
                    activity.context,
                    (payload as FlutterEngine).renderer,
                    SupplierAdapter(activity, 0),
                )
                activity.vlcPlayer = vlcEngine
                val networkCaching = call.argument<Int>("bufferForPlayback") ?: 2500
                val hardwareDecoding = call.argument<Boolean>("hwDecoding") ?: true
                val subtitleScale = call.argument<Number>("subtitleScale")?.toDouble() ?: 1.0
                // The initialized event is sent before createPlayer. The texture id reaches
                // Flutter separately, through the method result.
                vlcEngine.eventSink()?.success(mapOf("eventType" to "initialized"))
                // Clamped to 1000 to 10000 ms. The default 2500 stays as it is, 500 becomes 1000,
                // and 20000 becomes 10000.
                vlcEngine.networkCaching = networkCaching.coerceIn(1000, 10000)
                vlcEngine.hardwareDecoding = hardwareDecoding
                // The scale is stored as scale times 90, rounded and clamped to 10 to 500. For
                // example, 1.0 gives 90, 1.5 gives 135, 0.05 gives 10 and 10.0 gives 500.
                vlcEngine.subtitleScale = (subtitleScale * 90).roundToInt().coerceIn(10, 500)
                // All settings are assigned before createPlayer, so the new player is created
                // after they are in place.
                vlcEngine.createPlayer()
                // Returns 0 when the engine has no texture entry.
                result.success(vlcEngine.surfaceEntry?.id() ?: 0L)
                return
            }
        }
        // While a VLC engine is held, every call below is answered by it and returns before the
        // ExoPlayer branch.
        val vlcEngine = activity.vlcPlayer
        if (vlcEngine != null) {
            when (call.method) {
                "setSubtitleScale" -> {
                    val scale = call.argument<Number>("scale")?.toDouble() ?: 1.0
                    // Uses the same formula as initialize. Only a changed value triggers the
                    // rebuild below.
                    val scaled = (scale * 90).roundToInt().coerceIn(10, 500)
                    if (scaled != vlcEngine.subtitleScale) {
                        vlcEngine.subtitleScale = scaled
                        val player = vlcEngine.player
                        if (player != null) {
                            // 자막 크기는 플레이어 생성 시에만 적용되므로 현재 상태를 보존한 채 다시 만든다.
                            val position = if (vlcEngine.isLive) 0L else vlcEngine.getCurrentPosition()
                            val playing = player.isPlaying
                            val audioTrack = player.audioTrack
                            val spuTrack = player.spuTrack
                            // Teardown order matters: the event listener is removed first, so stop
                            // raises no callbacks to it. Then views are detached, listeners are
                            // detached and the player is released.
                            val oldPlayer = vlcEngine.player
                            if (oldPlayer != null) {
                                oldPlayer.setEventListener(null)
                                oldPlayer.stop()
                                oldPlayer.vlcVout.detachViews()
                                VlcPlayer.releaseSurfaceLooper(oldPlayer)
                                oldPlayer.release()
                            }
                            // Both fields are cleared before createPlayer, so the engine holds no
                            // released objects.
                            vlcEngine.player = null
                            val media = vlcEngine.media
                            if (media != null) {
                                media.setEventListener(null)
                                media.release()
                            }
                            vlcEngine.media = null
                            vlcEngine.createPlayer()
                            // Media is reloaded only if a URL was prepared and the engine is not
                            // suspended. The saved tracks are set as pending, and setDataSource
                            // receives the saved position and the negated playing flag.
                            if (vlcEngine.url != null && !vlcEngine.suspended) {
                                vlcEngine.pendingAudioTrack = audioTrack
                                vlcEngine.pendingSpuTrack = spuTrack
                                vlcEngine.setDataSource(position, !playing)
                            }
                        }
                    }
                    result.success(null)
                }

                "setSubtitleTrack" -> {
                    // The index arrives as a string. A missing or non-numeric value changes
                    // nothing, but the call still succeeds.
                    val trackIndex = call.argument<String>("trackIndex")?.toIntOrNull()
                    if (trackIndex != null) {
                        // An index of -1 marks subtitles as disabled. The index is also stored as
                        // selectedSpu, whether or not a media player exists.
                        vlcEngine.disableSubtitles = trackIndex == -1
                        vlcEngine.selectedSpu = trackIndex
                        vlcEngine.player?.setSpuTrack(trackIndex)
                    }
                    result.success(null)
                }

                "suspend" -> {
                    val player = vlcEngine.player
                    // Suspending needs a player, a prepared URL and an engine that is neither
                    // suspended nor released. Repeated calls are no-ops until resumeSuspended.
                    if (player != null && !vlcEngine.suspended && !vlcEngine.released && vlcEngine.url != null) {
                        vlcEngine.suspended = true
                        // Pending reopenings are cancelled before the state is saved and the player
                        // is stopped; progress events stop with the player.
                        vlcEngine.handler.removeCallbacks(vlcEngine.retryTask)
                        vlcEngine.handler.removeCallbacks(vlcEngine.retryAvformatTask)
                        vlcEngine.handler.removeCallbacks(vlcEngine.retrySoftwareTask)
                        vlcEngine.suspendedPosition = if (vlcEngine.isLive) 0L else vlcEngine.getCurrentPosition()
                        vlcEngine.suspendedPlaying = player.isPlaying
                        // Position, playing state and both track selections are kept for
                        // resumeSuspended, which passes them to setDataSource.
                        vlcEngine.pendingAudioTrack = player.audioTrack
                        vlcEngine.pendingSpuTrack = player.spuTrack
                        player.stop()
                    }
                    result.success(null)
                }

                "getCurrentPosition" -> result.success(vlcEngine.getCurrentPosition())

                "resumeSuspended" -> {
                    // Only a suspended engine is resumed. The flag is cleared before loading.
                    if (vlcEngine.suspended) {
                        vlcEngine.suspended = false
                        vlcEngine.setDataSource(vlcEngine.suspendedPosition, !vlcEngine.suspendedPlaying)
                    }
                    result.success(null)
                }

                "defaultVideoTrack" -> result.success(null)

                "setVideoTrack" -> result.success(null)

                "seekTo" -> {
                    val position = call.argument<Int>("position")
                    if (position != null) {
                        val target = position.toLong()
                        val player = vlcEngine.player
                        if (player != null) {
                            val timeshiftDuration = vlcEngine.durationMs
                            // This branch runs only when the player reports no length and prepare
                            // derived a timeshift duration above 0.
                            if (player.length <= 0L && timeshiftDuration > 0L) {
                                // 길이를 알 수 없는 타임시프트 스트림은 비율로 탐색한다.
                                player.setPosition((target.toFloat() / timeshiftDuration).coerceIn(0f, 1f))
                                // The requested time is kept as positionMs. The stall,
                                // track-count and check-time fields go back to their starting
                                // values after the jump.
                                vlcEngine.positionMs = target
                                vlcEngine.lastPlayerTime = -1L
                                vlcEngine.retryCount = 0
                                vlcEngine.stallSince = 0L
                                vlcEngine.lastDisplayed = -1
                                vlcEngine.lastLost = -1
                                vlcEngine.lastStatsTime = 0L
                            } else {
                                player.setTime(target)
                            }
                            // A seek also starts playback if the player was paused.
                            if (!player.isPlaying) {
                                player.play()
                            }
                            vlcEngine.startBuffering(false)
                            vlcEngine.eventSink()?.success(mapOf("eventType" to "seeking"))
                        }
                        result.success(null)
                    } else {
                        // A missing position is reported as an error. With a position but no media
                        // player, the call succeeds without seeking.
                        result.error("INVALID_ARGUMENT", "Position cannot be null", null)
                    }
                }

                "getBufferedPosition" -> result.success(vlcEngine.getCurrentPosition())

                "prepare" -> {
                    val url = call.argument<String>("url")
                    if (url != null) {
                        // The position may arrive as any Number and defaults to 0.
                        val startPosition = call.argument<Number>("position")?.toLong() ?: 0L
                        val subtitles = call.argument<Map<String, String>>("subtitles")
                        val userAgent = call.argument<String>("userAgent")
                        val isLive = call.argument<Boolean>("isLive") ?: false
                        val subtitlesOff = call.argument<Boolean>("subtitlesOff") ?: false
                        // Suspension and pending tracks are cleared, so a new prepare does not
                        // inherit the previous media's state.
                        vlcEngine.suspended = false
                        vlcEngine.pendingAudioTrack = null
                        vlcEngine.pendingSpuTrack = null
                        vlcEngine.url = url
                        vlcEngine.userAgent = userAgent
                        vlcEngine.extraTracks = subtitles?.entries?.toList() ?: emptyList()
                        vlcEngine.isLive = isLive
                        // timeshift.php 주소는 duration 파라미터(분)로 전체 길이를 알려 준다.
                        val uri = Uri.parse(url)
                        val path = uri.path
                        // Example: a path ending in timeshift.php with duration=120 gives 120
                        // times 60000, which is 7,200,000 ms. A missing or non-numeric duration
                        // gives 0, which turns off ratio seeking in seekTo.
                        vlcEngine.durationMs = if (path != null && path.endsWith("timeshift.php")) {
                            (uri.getQueryParameter("duration")?.toLongOrNull() ?: 0L) * 60000
                        } else {
                            0L
                        }
                        vlcEngine.retryCount = 0
                        // The path is lowercased, so .M2TS and .MTS also match.
                        val lowerPath = Uri.parse(url).path?.lowercase(Locale.ROOT)
                        val isTransportStream =
                            lowerPath != null && (lowerPath.endsWith(".m2ts") || lowerPath.endsWith(".mts"))
                        vlcEngine.avformatPinned = isTransportStream
                        // Transport streams get the avformat demuxer. Every other URL has the
                        // demuxer cleared to null.
                        vlcEngine.demux = if (isTransportStream) "avformat" else null
                        vlcEngine.avformatTried = false
                        vlcEngine.errorSent = false
                        vlcEngine.disableSubtitles = subtitlesOff
                        vlcEngine.pendingSlaves = emptyList()
                        // generation increments on every prepare. The value given to the
                        // subtitle task identifies this particular prepare.
                        val generation = ++vlcEngine.generation
                        val pendingSubtitles = vlcEngine.extraTracks
                        if (pendingSubtitles.isNotEmpty()) {
                            val cacheDir = File(vlcEngine.context.cacheDir, "vlc_subtitles")
                            // Subtitle caching runs on a new thread. Thread.start returns at once,
                            // so setDataSource below starts without waiting for the cache.
                            Thread(SubtitleTask(cacheDir, pendingSubtitles, vlcEngine, generation)).start()
                        }
                        vlcEngine.setDataSource(startPosition)
                        result.success(null)
                    } else {
                        result.error("INVALID_ARGUMENT", "URL cannot be null", null)
                    }
                }

                "play" -> {
                    // If there is no media player, the resume event is still sent and the call
                    // still succeeds.
                    vlcEngine.player?.play()
                    vlcEngine.eventSink()?.success(mapOf("eventType" to "resume"))
                    result.success(null)
                }

                "stop" -> {
                    // The avformat, software-decoding and retry reopenings are removed before
                    // stop, so none of them runs later on the handler.
                    vlcEngine.handler.removeCallbacks(vlcEngine.retryAvformatTask)
                    vlcEngine.handler.removeCallbacks(vlcEngine.retrySoftwareTask)
                    vlcEngine.handler.removeCallbacks(vlcEngine.retryTask)
                    vlcEngine.player?.stop()
                    vlcEngine.eventSink()?.success(mapOf("eventType" to "stop"))
                    result.success(null)
                }

                "getDuration" -> result.success(vlcEngine.getDuration())

                "pause" -> {
                    vlcEngine.player?.pause()
                    vlcEngine.eventSink()?.success(mapOf("eventType" to "pause"))
                    result.success(null)
                }

                "retry" -> {
                    // A retry is ignored while suspended or before any prepare. Live streams
                    // reload from 0.
                    if (!vlcEngine.suspended && vlcEngine.url != null) {
                        val position = if (vlcEngine.isLive) 0L else vlcEngine.getCurrentPosition()
                        vlcEngine.player?.stop()
                        vlcEngine.setDataSource(position)
                    }
                    result.success(null)
                }

                "setMuted" -> {
                    val muted = call.argument<Boolean>("muted") ?: false
                    vlcEngine.muted = muted
                    // VLC volume is 0 or 100. The ExoPlayer path uses 0f or 1f.
                    vlcEngine.player?.setVolume(if (muted) 0 else 100)
                    result.success(null)
                }

                "dispose" -> {
                    vlcEngine.dispose()
                    result.success(null)
                }

                "setAudioTrack" -> {
                    // The VLC audio track is a numeric string. An unparsable value is ignored and
                    // the call still succeeds.
                    val trackIndex = call.argument<String>("trackIndex")?.toIntOrNull()
                    if (trackIndex != null) {
                        vlcEngine.player?.setAudioTrack(trackIndex)
                    }
                    result.success(null)
                }

                else -> result.notImplemented()
            }
            // After dispose, the activity's reference is cleared, so later calls take the
            // ExoPlayer path.
            if (call.method == "dispose") {
                activity.vlcPlayer = null
            }
            // Returning here keeps VLC calls out of the ExoPlayer handling below, including
            // methods answered with notImplemented.
            return
        }
        when (call.method) {
            "initialize" -> {
                // Buffer defaults in ms are 5000 minimum, 15000 maximum, 2500 before playback
                // starts and 1000 after a rebuffer.
                val minBuffer = call.argument<Int>("minBuffer") ?: 5000
                val maxBuffer = call.argument<Int>("maxBuffer") ?: 15000
                val bufferForPlayback = call.argument<Int>("bufferForPlayback") ?: 2500
                val bufferForPlaybackAfterRebuffer = call.argument<Int>("bufferForPlaybackAfterRebuffer") ?: 1000
                val builder = DefaultLoadControl.Builder()
                builder.setBufferDurationsMs(
                    minBuffer,
                    maxBuffer,
                    bufferForPlayback,
                    bufferForPlaybackAfterRebuffer
                )
                // Sent once the buffer values have passed the builder's checks.
                activity.eventSink?.success(mapOf("eventType" to "initialized"))
                val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val memory = ActivityManager.MemoryInfo()
                manager.getMemoryInfo(memory)
                // The device counts as low on RAM if the system flags it or total memory is at
                // most 2,147,483,648 + 536,870,912 = 2,684,354,560 bytes. A 2 GB device qualifies;
                // a 3 GB device does not, unless flagged.
                val isLowRam = manager.isLowRamDevice || memory.totalMem <= 2147483648L + 512L * 1024 * 1024
                if (isLowRam) {
                    // On low-RAM devices, the target buffer is capped at 32 × 1024 × 1024 =
                    // 33,554,432 bytes.
                    builder.setTargetBufferBytes(32 * 1024 * 1024)
                }
                val loadControl = builder.build()
                val playerBuilder = ExoPlayer.Builder(activity.context)
                    .setLoadControl(loadControl)
                val renderersFactory =
                    FilteringRenderersFactory(activity.context)
                // Decoder fallback and extension renderers are turned on in the
                // FilteringRenderersFactory.
                renderersFactory.setEnableDecoderFallback(true)
                renderersFactory.setExtensionRendererMode(
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                )
                // The player, surface and texture of an earlier initialize are released first.
                activity.releasePlayer()
                activity.player =
                    playerBuilder
                        .setRenderersFactory(renderersFactory)
                        .build()
                // A mute set by an earlier setMuted carries over into the new player.
                if (activity.muted) {
                    activity.player?.volume = 0f
                }
                activity.player?.setVideoFrameMetadataListener(
                    FrameTimestampListener(activity)
                )
                activity.player?.addListener(
                    PlayerEventListener(activity)
                )
                activity.player?.addAnalyticsListener(
                    DecoderLogListener(activity)
                )

                // The Surface wraps the texture's SurfaceTexture and becomes the player's video
                // output. The returned texture id is 0 when no entry was created.
                val entry = activity.flutterEngine?.renderer?.createSurfaceTexture()
                activity.textureEntry = entry
                val surfaceTexture = entry?.surfaceTexture()
                activity.surface = Surface(surfaceTexture)
                activity.player?.setVideoSurface(activity.surface)
                result.success(activity.textureEntry?.id() ?: 0)
            }

            "setMuted" -> {
                val muted = call.argument<Boolean>("muted") ?: false
                activity.muted = muted
                activity.player?.volume = if (muted) 0f else 1f
                result.success(null)
            }

            "play" -> {
                // play and pause set playWhenReady and start or stop progress updates to match.
                activity.player?.playWhenReady = true
                activity.startProgressUpdates()
                activity.eventSink?.success(mapOf("eventType" to "resume"))
                result.success(null)
            }

            "pause" -> {
                activity.player?.playWhenReady = false
                activity.stopProgressUpdates()
                activity.eventSink?.success(mapOf("eventType" to "pause"))
                result.success(null)
            }

            "stop" -> {
                activity.player?.stop()
                activity.stopProgressUpdates()
                activity.eventSink?.success(mapOf("eventType" to "stop"))
                result.success(null)
            }

            "getDuration" -> {
                result.success(activity.getDurationMs())
            }

            "getCurrentPosition" -> {
                // The position is clamped to 0 through the duration. For example, 125,000 with a
                // 120,000 duration reports 120,000, and a negative value reports 0.
                val currentPosition = activity.player?.currentPosition ?: 0L
                val duration = activity.getDurationMs()
                result.success(
                    if (currentPosition < 0L) 0L
                    else minOf(currentPosition, duration)
                )
            }

            "getBufferedPosition" -> {
                // The buffered position uses the same clamp as the current position.
                val bufferedPosition = activity.player?.bufferedPosition ?: 0L
                val duration = activity.getDurationMs()
                result.success(
                    if (bufferedPosition < 0L) 0L
                    else minOf(bufferedPosition, duration)
                )
            }

            "seekTo" -> {
                val position = call.argument<Int>("position")
                if (position != null) {
                    // A seek also starts playback and progress updates.
                    activity.player?.seekTo(position.toLong())
                    activity.player?.play()
                    activity.startProgressUpdates()
                    activity.eventSink?.success(mapOf("eventType" to "seeking"))
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Position cannot be null", null)
                }
            }

            "prepare" -> {
                val url = call.argument<String>("url")
                val startPosition = call.argument<Number>("position")?.toLong()
                val subtitles = call.argument<Map<String, String>>("subtitles")
                val userAgent = call.argument<String>("userAgent")
                val isLive = call.argument<Boolean>("isLive") ?: false
                val subtitlesOff = call.argument<Boolean>("subtitlesOff") ?: false
                // A missing URL is rejected before any activity state changes.
                if (url == null) {
                    result.error("INVALID_ARGUMENT", "URL cannot be null", null)
                    return
                }
                // isLive is kept on the activity. retry and resumeSuspended then seek to the default
                // position instead of a saved one.
                activity.isLive = isLive
                val seekPosition = startPosition ?: 0L
                // The suspension and error flags from earlier media are cleared.
                activity.suspended = false
                activity.errorReported = false
                // Text overrides from earlier media are cleared, and the text track type is turned
                // on or off according to subtitlesOff.
                activity.player?.let { player ->
                    player.trackSelectionParameters =
                        player.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitlesOff)
                            .build()
                }
                // URL의 userinfo(user:pass@)를 HTTP Basic 인증 헤더로 변환한다.
                var parsedUri = Uri.parse(url)
                val userInfo = parsedUri.userInfo
                if (userInfo != null && parsedUri.encodedAuthority != null) {
                    // 인증 정보를 벗겨낸 나머지 authority로 교체
                    parsedUri = parsedUri.buildUpon()
                        .encodedAuthority(parsedUri.encodedAuthority!!.substringAfter('@'))
                        .build()
                }
                // Each entry maps a subtitle URL to its language. All of them are added as SubRip
                // tracks labeled External.
                val externalSubtitles = if (!subtitles.isNullOrEmpty()) {
                    subtitles.entries.map { (subUrl, language) ->
                        MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                            .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                            .setLanguage(language)
                            .setLabel("External")
                            .build()
                    }
                } else {
                    emptyList()
                }
                val mediaItem =
                    MediaItem.Builder()
                        .setUri(parsedUri)
                        .setSubtitleConfigurations(externalSubtitles)
                        .build()
                // The user agent may be null. Redirects between HTTP and HTTPS are followed.
                val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setAllowCrossProtocolRedirects(true)
                if (userInfo != null) {
                    // The header value is the Base64 of the raw userinfo bytes. NO_WRAP keeps line
                    // breaks out of the header.
                    val basic = Base64.encodeToString(
                        userInfo.toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    )
                    httpDataSourceFactory.setDefaultRequestProperties(
                        mapOf("Authorization" to "Basic $basic")
                    )
                }
                val mediaSourceFactory = DefaultMediaSourceFactory(httpDataSourceFactory)
                    .setLoadErrorHandlingPolicy(activity.loadErrorPolicy)
                val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
                activity.player?.setMediaSource(mediaSource)
                activity.player?.prepare()
                // Only a positive start position seeks. Zero or a missing position starts from the
                // default position.
                if (seekPosition > 0L) {
                    activity.player?.seekTo(seekPosition)
                }
                activity.player?.play()
                activity.startProgressUpdates()
                result.success(null)
            }

            "setVideoTrack" -> {
                // Video tracks are chosen by resolution, not by index, and both dimensions are
                // required.
                val trackWidth = call.argument<Int>("trackWidth")
                val trackHeight = call.argument<Int>("trackHeight")
                if (trackWidth == null || trackHeight == null) {
                    result.error("INVALID_ARGUMENT", "Track index cannot be null", null)
                    return
                }
                activity.player?.let { player ->
                    val videoTracks = player.currentTracks.groups.firstOrNull {
                        it.type == C.TRACK_TYPE_VIDEO
                    }
                    var foundTrack = false
                    if (videoTracks != null) {
                        for (i in 0 until videoTracks.mediaTrackGroup.length) {
                            val format = videoTracks.mediaTrackGroup.getFormat(i)
                            if (format.width == trackWidth && format.height == trackHeight) {
                                // The first format matching both width and height is forced
                                // through an override of that group.
                                val override =
                                    TrackSelectionOverride(
                                        videoTracks.mediaTrackGroup,
                                        i
                                    )
                                player.trackSelectionParameters =
                                    player.trackSelectionParameters.buildUpon()
                                        .setOverrideForType(
                                            override
                                        )
                                        .build()
                                foundTrack = true
                                break
                            }
                        }
                    }
                    // An unmatched resolution is only logged, and the call still succeeds.
                    if (!foundTrack) {
                        Log.w(
                            "setVideoTrack",
                            "Video track with resolution ${trackWidth}x${trackHeight} not found."
                        )
                    }
                }
                result.success(null)
            }

            "defaultVideoTrack" -> {
                // Clearing the video overrides returns video to automatic selection.
                activity.player?.let { player ->
                    player.trackSelectionParameters =
                        player.trackSelectionParameters.buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build()
                }
                result.success(null)
            }

            "retry" -> {
                activity.player?.let { player ->
                    if (!activity.suspended && !activity.errorReported && player.mediaItemCount != 0) {
                        if (activity.isLive) {
                            player.seekToDefaultPosition()
                        }
                        player.playWhenReady = true
                        player.prepare()
                        activity.startProgressUpdates()
                    }
                }
                result.success(null)
            }

            "suspend" -> {
                activity.player?.let { player ->
                    if (!activity.suspended && !activity.errorReported && player.mediaItemCount != 0) {
                        // suspended marks the suspension. suspendedPosition holds the position, or 0
                        // for live, and suspendedPlaying holds whether playWhenReady was set.
                        activity.suspended = true
                        activity.suspendedPosition =
                            if (activity.isLive) 0L else player.currentPosition
                        activity.suspendedPlaying = player.playWhenReady
                        // ExoPlayer's stop keeps its media items, so the prepare in
                        // resumeSuspended has something to load.
                        player.stop()
                        activity.stopProgressUpdates()
                    }
                }
                result.success(null)
            }

            "resumeSuspended" -> {
                activity.player?.let { player ->
                    if (activity.suspended) {
                        activity.suspended = false
                        if (activity.isLive) {
                            player.seekToDefaultPosition()
                        } else {
                            player.seekTo(activity.suspendedPosition)
                        }
                        // playWhenReady is restored from suspendedPlaying, and progress updates
                        // restart only if the player was playing.
                        player.playWhenReady = activity.suspendedPlaying
                        player.prepare()
                        if (activity.suspendedPlaying) {
                            activity.startProgressUpdates()
                        }
                    }
                }
                result.success(null)
            }

            "setAudioTrack" -> {
                val trackIndex = call.argument<String>("trackIndex")
                if (trackIndex != null) {
                    activity.player?.let { player ->
                        val tracks =
                            player.currentTracks.groups.first {
                                it.type == C.TRACK_TYPE_AUDIO &&
                                        it.mediaTrackGroup.id == trackIndex
                            }
                        // The override always selects track 0 of the matched group.
                        player.trackSelectionParameters =
                            player.trackSelectionParameters
                                .buildUpon()
                                .setOverrideForType(
                                    TrackSelectionOverride(tracks.mediaTrackGroup, 0)
                                )
                                .build()
                    }
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Track index cannot be null", null)
                }
            }

            "setSubtitleTrack" -> {
                val trackIndex = call.argument<String>("trackIndex")
                if (trackIndex != null) {
                    activity.player?.let { player ->
                        if (trackIndex == "-1") {
                            player.trackSelectionParameters =
                                player.trackSelectionParameters
                                    .buildUpon()
                                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                    .build()
                        } else {
                            val tracks =
                                player.currentTracks.groups.first {
                                    it.type == C.TRACK_TYPE_TEXT &&
                                            it.mediaTrackGroup.id == trackIndex
                                }
                            player.trackSelectionParameters =
                                player.trackSelectionParameters
                                    .buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setOverrideForType(
                                        TrackSelectionOverride(tracks.mediaTrackGroup, 0)
                                    )
                                    .build()
                        }
                    }
                    result.success(null)
                } else {
                    result.error("INVALID_ARGUMENT", "Track index cannot be null", null)
                }
            }

            "dispose" -> {
                // In ExoPlayer mode, dispose goes to the activity's releasePlayer.
                activity.releasePlayer()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Iteration-finished callback: hands the flags of the events just sent, with their event times
     * kept by owner, the DefaultAnalyticsCollector, to the listener's onEvents, with payload as the
     * Player. The collector keeps those times in a private field, read here by reflection.
     */
    override fun invoke(listener: AnalyticsListener, flags: FlagSet) {
        @Suppress("UNCHECKED_CAST")
        val eventTimes = DefaultAnalyticsCollector::class.java.getDeclaredField("eventTimes")
            .also { it.isAccessible = true }.get(owner as DefaultAnalyticsCollector) as SparseArray<AnalyticsListener.EventTime>
        listener.onEvents(payload as Player, AnalyticsListener.Events(flags, eventTimes))
    }
}

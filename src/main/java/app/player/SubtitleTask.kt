/*
 * Runs one of three jobs chosen by which constructor built it, casting its four untyped fields
 * back when run. The list job prunes and fills a subtitle disk cache on the calling thread, then
 * posts one mode-0 task per file to the player's handler. That task attaches the file only if the
 * player's generation still equals the attempt it carries. The third job branches on connectivity
 * and always finishes by running its callback.
 */
package app.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.synchronization.SynchronizationException
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import l0.f_2
import org.videolan.libvlc.interfaces.IMedia

internal class SubtitleTask : Runnable {

    private val mode: Int
    private val attempt: Int
    private val target: Any?
    private val source: Any?
    private val data: Any?

    constructor(attempt: Int, target: VlcPlayer, source: File, data: String) {
        mode = 0
        this.attempt = attempt
        this.target = target
        this.source = source
        this.data = data
    }

    constructor(source: File, data: List<Map.Entry<String, String>>, target: VlcPlayer, attempt: Int) {
        mode = 1
        this.source = source
        this.data = data
        this.target = target
        this.attempt = attempt
    }

    constructor(target: f_2, source: TransportContext, attempt: Int, data: Runnable) {
        mode = 2
        this.target = target
        this.source = source
        this.attempt = attempt
        this.data = data
    }

    override fun run() {
        when (mode) {
            0 -> {
                val outer = target as VlcPlayer
                // A different generation means the file was fetched for an earlier load, so it is
                // dropped.
                if (attempt == outer.generation) {
                    val pair = (source as File) to (data as String)
                    outer.pendingSlaves = outer.pendingSlaves + pair
                    // Until slaves are added the pair only waits in pendingSlaves; once they are,
                    // it is also attached now and its name recorded.
                    if (outer.slavesAdded) {
                        outer.spuNames.add(pair.second)
                        outer.player?.addSlave(
                            IMedia.Slave.Type.Subtitle, Uri.fromFile(pair.first), false
                        )
                    }
                }
            }
            1 -> {
                // Disk-cache network subtitles, then post each one back to be added.
                val cacheDir = source as File
                cacheDir.mkdirs()
                // Files older than 24 hours (86,400,000 ms) are deleted before any lookup, so no
                // older copy is reused.
                val cutoff = System.currentTimeMillis() - 24 * 3600_000L
                cacheDir.listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
                @Suppress("UNCHECKED_CAST")
                for ((url, spuName) in (data as List<Map.Entry<String, String>>)) {
                    val outer = target as VlcPlayer
                    // Extension of the path without its query; anything unusual falls back to srt.
                    val ext = url.substringBefore('?').substringAfterLast('.')
                        .takeIf { it.length in 2..4 && it.all(Char::isLetterOrDigit) } ?: "srt"
                    // For example a URL ending sub.vtt?x=1 maps to the unsigned hash plus .vtt;
                    // toUInt keeps the name free of a minus sign, turning -1 into 4294967295.
                    val cached = File(cacheDir, "${url.hashCode().toUInt()}.$ext")
                    // length() is 0 for a missing or empty file, so either is fetched again.
                    val file: File? = if (cached.length() > 0) {
                        cached
                    } else {
                        try {
                            val conn = URL(url).openConnection() as HttpURLConnection
                            conn.connectTimeout = 15000
                            conn.readTimeout = 30000
                            // Downloading to .tmp and renaming means the cached name is only given
                            // to a finished, non-empty download.
                            val tmp = File(cacheDir, "${cached.name}.tmp")
                            try {
                                conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
                            } finally {
                                conn.disconnect()
                            }
                            if (tmp.length() > 0 && tmp.renameTo(cached)) cached else null
                        } catch (e: Exception) {
                            Log.w("VlcEngine", "Subtitle download: ${e.message}")
                            null
                        }
                    }
                    if (file != null) outer.handler.post(SubtitleTask(attempt, outer, file, spuName))
                }
            }
            else -> {
                val query = source as TransportContext
                val count = attempt
                val done = data as Runnable
                val holder = target as f_2
                val store: SynchronizationGuard = holder.guard
                // The finally block runs done whether this job returns or throws.
                try {
                    val eventStore = holder.eventStore
                    val task = S0.a_2(eventStore!!, 26)
                    store.runCriticalSection(task)
                    val cm = holder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = cm.activeNetworkInfo
                    // Without a connected network, store gets a task built from holder, the count
                    // and the query instead of handling it now.
                    if (networkInfo != null && networkInfo.isConnected) {
                        holder.logAndUpdateState(query, count)
                    } else {
                        store.runCriticalSection(androidx.media3.common.f_2(holder, count, 2, query))
                    }
                } catch (e: SynchronizationException) {
                    // A SynchronizationException passes the query on with the count raised by one.
                    holder.workScheduler.schedule(query, count + 1, false)
                } finally {
                    done.run()
                }
            }
        }
    }
}

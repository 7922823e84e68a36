/*
 * Finds a private libVLC field by reflection for VlcPlayer's lazy lookups, chosen by kind: kind 1
 * the field that caches a Media's track list, kind 2 the vout field that holds its SurfaceTexture
 * helper. A field that does not exist gives null, and the callers then skip their work.
 */
package app.player

import java.lang.reflect.Field
import org.videolan.libvlc.AWindow
import org.videolan.libvlc.Media

class FieldLookup(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        return try {
            val field: Field = when (kind) {
                1 -> Media::class.java.getDeclaredField("mTracks")
                else -> AWindow::class.java.getDeclaredField("mSurfaceTextureThread")
            }
            field.isAccessible = true
            field
        } catch (e: Exception) {
            null
        }
    }
}

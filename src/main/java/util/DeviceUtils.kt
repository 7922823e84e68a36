/*
 * Tells whether the device counts as slow, which makes VlcPlayer skip the H.264 loop filter harder
 * and cap software-decoded streams at 720 lines.
 */
package util

import android.app.ActivityManager
import android.content.Context

object DeviceUtils {
    /** Slow means flagged as low on RAM by the system, or fewer than four processor cores. */
    fun isSlowDevice(context: Context): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.isLowRamDevice || Runtime.getRuntime().availableProcessors() < 4
    }
}

/*
 * The wakelock plugin: on attach it binds itself to the WakelockPlusApi channels, and it keeps the
 * attached activity so that toggle can set or clear FLAG_KEEP_SCREEN_ON on its window.
 */
package wakelock

import android.app.Activity
import android.view.WindowManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class WakelockHost : FlutterPlugin, ActivityAware {
    /** Present while attached to an engine; its activity is null while no activity is attached. */
    var activityHolder: ActivityHolder? = null

    class ActivityHolder {
        var activity: Activity? = null
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        WakelockPlusApiSetup.setUp(binding.binaryMessenger, this)
        activityHolder = ActivityHolder()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        WakelockPlusApiSetup.setUp(binding.binaryMessenger, null)
        activityHolder = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityHolder?.activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

    override fun onDetachedFromActivity() {
        activityHolder?.activity = null
    }

    /** Keeps the screen on while enable is true; without an activity nothing can be changed. */
    fun toggle(message: ToggleMessage) {
        val activity = activityHolder?.activity ?: throw ActivityUnavailableException()
        if (message.enable == true) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

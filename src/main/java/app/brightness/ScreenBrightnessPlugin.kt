/*
 * The screen brightness plugin: on attach it reads the system brightness as a fraction of the
 * device maximum, opens the application and system brightness-changed event channels and
 * registers a BrightnessObserver on the system screen_brightness setting; detaching undoes all of
 * it. The observer reads the context, both brightness properties, the two handlers and the
 * override from here.
 */
package app.brightness

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import app.events.BaseEventStreamHandler
import app.events.EventStreamHandler

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

import kotlin.properties.Delegates

class ScreenBrightnessPlugin : FlutterPlugin {
    @JvmField var context: Context? = null

    var maxBrightness: Float by Delegates.notNull()

    /** The system brightness as a fraction of maxBrightness, from 0 to 1. */
    var currentBrightness: Float by Delegates.notNull()

    @JvmField var brightnessChangedHandler: BaseEventStreamHandler? = null
    @JvmField var systemBrightnessChangedHandler: BaseEventStreamHandler? = null

    /** The application's own brightness while it overrides the system one, else null. */
    @JvmField var brightnessOverride: Float? = null

    private var observer: BrightnessObserver? = null
    private var brightnessChangedChannel: EventChannel? = null
    private var systemBrightnessChangedChannel: EventChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        this.context = context
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android")
        maxBrightness = if (id != 0) resources.getInteger(id).toFloat() else 255f
        currentBrightness = Settings.System.getInt(
            context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, maxBrightness.toInt()
        ) / maxBrightness

        brightnessChangedHandler = EventStreamHandler()
        brightnessChangedChannel = EventChannel(binding.binaryMessenger, APPLICATION_CHANNEL)
            .also { it.setStreamHandler(brightnessChangedHandler) }
        systemBrightnessChangedHandler = EventStreamHandler()
        systemBrightnessChangedChannel = EventChannel(binding.binaryMessenger, SYSTEM_CHANNEL)
            .also { it.setStreamHandler(systemBrightnessChangedHandler) }

        observer = BrightnessObserver(this, Handler(Looper.getMainLooper())).also {
            context.contentResolver.registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, it
            )
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        observer?.let { context?.contentResolver?.unregisterContentObserver(it) }
        observer = null
        brightnessChangedChannel?.setStreamHandler(null)
        systemBrightnessChangedChannel?.setStreamHandler(null)
        brightnessChangedChannel = null
        systemBrightnessChangedChannel = null
        brightnessChangedHandler = null
        systemBrightnessChangedHandler = null
        context = null
    }

    companion object {
        const val APPLICATION_CHANNEL = "github.com/aaassseee/screen_brightness/application_brightness_changed"
        const val SYSTEM_CHANNEL = "github.com/aaassseee/screen_brightness/system_brightness_changed"
    }
}

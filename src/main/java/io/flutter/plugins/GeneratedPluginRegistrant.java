/*
 * Registers the app's plugins with the engine, as Flutter's build generates it; FlutterActivity's
 * configureFlutterEngine finds it by name and calls registerWith.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new app.brightness.ScreenBrightnessPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin screen_brightness_android, app.brightness.ScreenBrightnessPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new wakelock.WakelockHost());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin wakelock_plus, wakelock.WakelockHost", e);
        }
    }
}

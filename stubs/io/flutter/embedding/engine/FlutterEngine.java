// Stand-in for the Flutter engine: holds the DartExecutor (the messenger), one FlutterRenderer
// (the texture registry) and the plugin registry. attachToActivity/detachFromActivity tell the
// ActivityAware plugins; destroy() detaches the activity and removes every plugin.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final EnginePlugins plugins;

    public FlutterEngine(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        plugins = new EnginePlugins(new FlutterPlugin.FlutterPluginBinding(
                applicationContext, dartExecutor.getBinaryMessenger(), renderer));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Attaches activity (detaching a previous one first) and tells the ActivityAware plugins. */
    public void attachToActivity(Activity activity) {
        plugins.attachToActivity(activity);
    }

    /** Tells the ActivityAware plugins the activity is gone; does nothing when none is attached. */
    public void detachFromActivity() {
        plugins.detachFromActivity();
    }

    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }
}

// Stand-in for the Flutter engine: an Activity that owns a FlutterEngine. onCreate builds the
// engine, attaches it to this activity and calls configureFlutterEngine, which registers the
// app's plugins through io.flutter.plugins.GeneratedPluginRegistrant when that class exists.
// onDestroy detaches and destroys the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import io.flutter.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private static final String REGISTRANT = "io.flutter.plugins.GeneratedPluginRegistrant";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        flutterEngine.attachToActivity(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Registers the generated plugins; subclasses add their own channels after calling super. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Class<?> registrant;
        try {
            registrant = Class.forName(REGISTRANT, true, FlutterActivity.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return;
        }
        try {
            registrant.getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.e(TAG, "Could not register plugins through " + REGISTRANT, e);
        }
    }

    /** The engine, or null before onCreate and after onDestroy. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        FlutterEngine engine = flutterEngine;
        if (engine != null) {
            engine.detachFromActivity();
            engine.destroy();
            flutterEngine = null;
        }
        super.onDestroy();
    }
}

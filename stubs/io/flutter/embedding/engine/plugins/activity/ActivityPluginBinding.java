// Stand-in for the Flutter engine: what an ActivityAware plugin gets of the attached activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}

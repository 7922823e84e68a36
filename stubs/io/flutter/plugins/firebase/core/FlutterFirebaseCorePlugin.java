// Stand-in for FlutterFire's FlutterFirebaseCorePlugin (not served here), as DispatchTask mode 11 calls it.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;

/** Describes Firebase apps to Dart. */
public class FlutterFirebaseCorePlugin {

  /** Forwards to plugin.firebaseAppToMap. */
  public static void n(
      FlutterFirebaseCorePlugin plugin, FirebaseApp app, TaskCompletionSource<?> completion) {
    plugin.firebaseAppToMap(app, completion);
  }

  /** Completes the task with a map of the app's name and data-collection setting. */
  @SuppressWarnings("unchecked")
  public void firebaseAppToMap(FirebaseApp app, TaskCompletionSource<?> completion) {
    Map<String, Object> map = new HashMap<>();
    map.put("name", app.getName());
    map.put("isAutomaticDataCollectionEnabled", app.isDataCollectionDefaultEnabled());
    ((TaskCompletionSource<Object>) completion).setResult(map);
  }
}

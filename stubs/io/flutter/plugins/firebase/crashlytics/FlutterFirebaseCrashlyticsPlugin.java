// Stand-in for FlutterFire's FlutterFirebaseCrashlyticsPlugin (not served here), as DispatchTask mode 12 calls it.
package io.flutter.plugins.firebase.crashlytics;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;

/** Gives Dart the Crashlytics constants of a Firebase app. */
public class FlutterFirebaseCrashlyticsPlugin {

  /** Forwards to plugin.getPluginConstantsForFirebaseApp. */
  public static void e(
      FlutterFirebaseCrashlyticsPlugin plugin, TaskCompletionSource<?> completion, FirebaseApp app) {
    plugin.getPluginConstantsForFirebaseApp(app, completion);
  }

  /** Completes the task with whether Crashlytics collection is on, taken from the app's default. */
  @SuppressWarnings("unchecked")
  public void getPluginConstantsForFirebaseApp(FirebaseApp app, TaskCompletionSource<?> completion) {
    Map<String, Object> constants = new HashMap<>();
    constants.put("isCrashlyticsCollectionEnabled", app.isDataCollectionDefaultEnabled());
    ((TaskCompletionSource<Object>) completion).setResult(constants);
  }
}

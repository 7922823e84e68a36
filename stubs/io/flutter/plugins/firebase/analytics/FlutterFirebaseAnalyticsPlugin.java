// Stand-in for FlutterFire's FlutterFirebaseAnalyticsPlugin (not served here), as DispatchTask mode 10 calls it.
package io.flutter.plugins.firebase.analytics;

import com.google.android.gms.tasks.TaskCompletionSource;

/** Keeps the analytics user id. */
public class FlutterFirebaseAnalyticsPlugin {
  private String userId;

  /** Forwards to plugin.setUserId. */
  public static void d(
      FlutterFirebaseAnalyticsPlugin plugin, String userId, TaskCompletionSource<?> completion) {
    plugin.setUserId(userId, completion);
  }

  /** Sets the user id, then completes the task with null. */
  public void setUserId(String userId, TaskCompletionSource<?> completion) {
    this.userId = userId;
    completion.setResult(null);
  }
}

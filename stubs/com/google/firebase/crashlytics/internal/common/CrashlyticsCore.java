// Stand-in for Firebase Crashlytics' CrashlyticsCore (not served here), as DispatchTask mode 9 calls it.
package com.google.firebase.crashlytics.internal.common;

import android.util.Log;
import java.util.Map;

/** Records non-fatal exceptions; this stand-in writes them to the log. */
public class CrashlyticsCore {

  /** Forwards to core.logException. */
  public static void i(CrashlyticsCore core, Throwable throwable, Map<?, ?> customKeys) {
    core.logException(throwable, customKeys);
  }

  /** Records the exception as non-fatal, with its custom keys. */
  public void logException(Throwable throwable, Map<?, ?> customKeys) {
    Log.w("CrashlyticsCore", "Non-fatal exception, keys " + customKeys, throwable);
  }
}

/*
 * Runs each task on the main thread by posting it to a main-looper handler. From Android P on, the
 * handler is asynchronous, so posted tasks bypass synchronization barriers.
 */
package app.threads;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
  public final Handler handler;

  public MainThreadExecutor() {
    var looper = Looper.getMainLooper();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      handler = Handler.createAsync(looper);
    } else {
      handler = new Handler(looper);
    }
  }

  @Override
  public final void execute(Runnable task) {
    handler.post(task);
  }
}

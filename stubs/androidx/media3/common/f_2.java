// Stand-in for the obfuscated step class androidx.media3.common.f that SubtitleTask mode 2 builds with mode 2 (not part of media3).
package androidx.media3.common;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/** One step on an uploader, chosen by mode; mode 2 schedules the next attempt for the context. */
public final class f_2 implements SynchronizationGuard.CriticalSection<Object> {
  private final l0.f_2 uploader;
  private final int attempt;
  private final int mode;
  private final TransportContext context;

  public f_2(l0.f_2 uploader, int attempt, int mode, TransportContext context) {
    this.uploader = uploader;
    this.attempt = attempt;
    this.mode = mode;
    this.context = context;
  }

  @Override
  public Object execute() {
    if (mode == 2) {
      uploader.workScheduler.schedule(context, attempt + 1, false);
      return null;
    }
    throw new IllegalStateException("Unknown mode " + mode);
  }
}

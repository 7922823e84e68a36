// Stand-in for the obfuscated uploader (l0.f) whose fields and methods SubtitleTask mode 2 uses; datatransport's
// own Uploader keeps them private.
package l0;

import android.content.Context;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/** Uploads stored events from its event store, under its guard, and schedules later attempts. */
public class f_2 {

  public final Context context;
  public final SQLiteEventStore eventStore;
  public final WorkScheduler workScheduler;
  public final SynchronizationGuard guard;

  public f_2(Context context, SQLiteEventStore eventStore, WorkScheduler workScheduler, SynchronizationGuard guard) {
    this.context = context;
    this.eventStore = eventStore;
    this.workScheduler = workScheduler;
    this.guard = guard;
  }

  /** Uploads the context's events now, as the given attempt; this stand-in has no backend, so it sends nothing. */
  public void logAndUpdateState(TransportContext transportContext, int attempt) {}
}

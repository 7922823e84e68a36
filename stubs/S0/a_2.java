// Stand-in for the obfuscated step class S0.a that SubtitleTask mode 2 builds as S0.a_2(eventStore, 26).
package S0;

import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/** One step on an event store, chosen by mode; mode 26 is the store's cleanUp. */
public final class a_2 implements SynchronizationGuard.CriticalSection<Object> {
  private final SQLiteEventStore store;
  private final int mode;

  public a_2(SQLiteEventStore store, int mode) {
    this.store = store;
    this.mode = mode;
  }

  @Override
  public Object execute() {
    if (mode == 26) {
      return store.cleanUp();
    }
    throw new IllegalStateException("Unknown mode " + mode);
  }
}

// Stand-in for the obfuscated uploader (l0.f) whose fields and methods SubtitleTask mode 2 uses.
package l0;

import android.content.Context;
import f0.k_2;
import m0.g_2;
import n0.c_2;

/**
 * Uploads stored events: a_3 is the context, c the event store, d the scheduler of later attempts
 * and f the guard the steps run under.
 */
public class f_2 {

  /** Schedules a later upload attempt. */
  public interface Scheduler {
    void a(k_2 context, int attempt, boolean force);
  }

  public final Context a_3;
  public final g_2 c;
  public final Scheduler d;
  public final c_2 f;

  public f_2(Context a_3, g_2 c, Scheduler d, c_2 f) {
    this.a_3 = a_3;
    this.c = c;
    this.d = d;
    this.f = f;
  }

  /** Uploads the context's events now, as the given attempt; this stand-in has no backend, so it sends nothing. */
  public void a(k_2 context, int attempt) {}
}

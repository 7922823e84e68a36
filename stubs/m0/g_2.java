// Stand-in for the obfuscated event store that is also the guard (m0.g), as SubtitleTask mode 2 and S0.a_2 use it.
package m0;

import n0.c_2;
import sync.CallbackListener;

/** An event store that is its own guard: f runs one step at a time. This stand-in keeps no events. */
public class g_2 implements c_2 {

  /** Runs the step with this store locked. */
  @Override
  public synchronized <T> T f(CallbackListener<T> step) {
    return step.execute();
  }

  /** Removes expired events and returns how many went; this stand-in holds none, so 0. */
  public int cleanUp() {
    return 0;
  }
}

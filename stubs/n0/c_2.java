// Stand-in for the obfuscated synchronization guard (n0.c) that SubtitleTask mode 2 runs its steps under.
package n0;

import sync.CallbackListener;

/** Runs a step while holding the guard; throws a_2 when the guard cannot be taken. */
public interface c_2 {
  <T> T f(CallbackListener<T> step);
}

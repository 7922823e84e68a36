// Stand-in for the obfuscated fragment special-effects Operation (androidx.fragment.app, not served here), as DispatchTask modes 1 and 2 use it.
package androidx.fragment.app;

import androidx.core.app.SharedElementCallback;
import java.util.LinkedHashSet;
import java.util.Set;

/** An operation on one fragment: c is that fragment, and c(effect) marks one of its effects as completed. */
public class B0_2 {

  /** The fragment this operation works on. */
  public final Fragment c;

  private final Set<e_2> completedEffects = new LinkedHashSet<>();

  public B0_2(Fragment c) {
    this.c = c;
  }

  /** Marks the effect as completed for this operation. */
  public void c(e_2 effect) {
    completedEffects.add(effect);
  }

  /** The part of a fragment an operation reads: its enter-transition callback. */
  public static class Fragment {
    private final SharedElementCallback enterTransitionCallback;

    public Fragment(SharedElementCallback enterTransitionCallback) {
      this.enterTransitionCallback = enterTransitionCallback;
    }

    /** The shared-element callback of the enter transition; may be null. */
    public SharedElementCallback getEnterTransitionCallback() {
      return enterTransitionCallback;
    }
  }
}

// Stand-in for the obfuscated FragmentTransitionImpl (androidx.fragment.app, not served here), as DispatchTask mode 3 calls it.
package androidx.fragment.app;

import android.graphics.Rect;
import android.view.View;

/** Transition helpers. */
public class w0_2 {

  /**
   * Writes the view's bounds on screen into rect, as the epicenter of a transition; a view not
   * attached to a window leaves rect as it is.
   */
  public static void b(View view, Rect rect) {
    if (!view.isAttachedToWindow()) {
      return;
    }
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    rect.set(
        location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
  }
}

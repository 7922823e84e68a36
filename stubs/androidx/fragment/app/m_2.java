// Stand-in for the obfuscated fragment transition effect (androidx.fragment.app, not served here), as DispatchTask mode 2 reads it.
package androidx.fragment.app;

import android.view.View;
import java.util.Map;

/** A transition effect: o tells whether it runs for a pop, n maps shared-element names to views. */
public class m_2 {
  public final Map<String, View> n;
  public final boolean o;

  public m_2(Map<String, View> n, boolean o) {
    this.n = n;
    this.o = o;
  }
}

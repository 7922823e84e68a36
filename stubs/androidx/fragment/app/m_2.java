// Stand-in for the obfuscated fragment transition effect (androidx.fragment.app, not served here), as DispatchTask mode 2 reads it.
package androidx.fragment.app;

/** A transition effect: o tells whether it runs for a pop. */
public class m_2 {
  public final boolean o;

  public m_2(boolean o) {
    this.o = o;
  }
}

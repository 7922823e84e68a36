// Stand-in for the obfuscated fragment animation effect (androidx.fragment.app, not served here), as DispatchTask mode 1 uses it.
package androidx.fragment.app;

/** An animation effect: c is the animation info, whose a_3 is the operation to report completion to. */
public class e_2 {

  /** The animation info this effect runs. */
  public final Info c;

  public e_2(Info c) {
    this.c = c;
  }

  /** The part of the animation info the effect reads: its operation. */
  public static class Info {
    public final B0_2 a_3;

    public Info(B0_2 a_3) {
      this.a_3 = a_3;
    }
  }
}

// Stand-in for the obfuscated FragmentTransition holder (androidx.fragment.app, not served here), as DispatchTask mode 2 reads it.
package androidx.fragment.app;

/** Holds the platform transition implementation in a. */
public final class p0_2 {
  /** The platform transition implementation. */
  public static final w0_2 a = new w0_2();

  private p0_2() {}
}

// Stand-in for the obfuscated synchronization failure (n0.a) that SubtitleTask mode 2 catches.
package n0;

/** Thrown by c_2.f when the guard cannot be taken. */
public class a_2 extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public a_2(String message, Throwable cause) {
    super(message, cause);
  }
}

// Stand-in for the obfuscated transport context (f0.k) that SubtitleTask mode 2 passes to the uploader.
package f0;

/** Names the backend a batch of events goes to. */
public final class k_2 {
  private final String backendName;

  public k_2(String backendName) {
    this.backendName = backendName;
  }

  @Override
  public String toString() {
    return "k_2{" + backendName + "}";
  }
}

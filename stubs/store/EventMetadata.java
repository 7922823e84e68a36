// Stand-in for the obfuscated metadata pair (one event_metadata row) that PlayerDispatcher collects into a HashSet
// (datatransport keeps its own private).
package store;

import java.util.Objects;

/** One name/value pair attached to a stored event. Equal pairs are equal, so a set keeps one of them. */
public final class EventMetadata {
  private final String key;
  private final String value;

  public EventMetadata(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof EventMetadata)) {
      return false;
    }
    EventMetadata other = (EventMetadata) o;
    return Objects.equals(key, other.key) && Objects.equals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value);
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}

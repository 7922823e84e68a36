// Stand-in for the obfuscated event body held by StoredEvent; PlayerDispatcher adds metadata through toBuilder().
package store;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An event's payload and its metadata. Immutable; use toBuilder() to make a changed copy. */
public final class Event {
  private final String payload;
  private final Map<String, String> metadata;

  public Event(String payload, Map<String, String> metadata) {
    this.payload = payload;
    this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
  }

  /** A builder that starts from this event's payload and metadata. */
  public Builder toBuilder() {
    return new Builder(payload, metadata);
  }

  @Override
  public String toString() {
    return "Event{payload=" + payload + ", metadata=" + metadata + "}";
  }

  /** Builds an Event; addMetadata replaces an earlier value for the same key. */
  public static final class Builder {
    private final String payload;
    private final Map<String, String> metadata;

    private Builder(String payload, Map<String, String> metadata) {
      this.payload = payload;
      this.metadata = new LinkedHashMap<>(metadata);
    }

    public Builder addMetadata(String key, String value) {
      metadata.put(key, value);
      return this;
    }

    public Event build() {
      return new Event(payload, metadata);
    }
  }
}

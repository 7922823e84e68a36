// Stand-in for the obfuscated uploader that holds the event store and the dropped-event counter (PlayerDispatcher.execute).
package upload;

import store.EventStore;

/** Holds the store that events are deleted from and the store that dropped-event counts go to (often the same one). */
public final class EventStoreHolder {
  private final EventStore eventStore;
  private final EventStore metricsCounter;

  public EventStoreHolder(EventStore eventStore, EventStore metricsCounter) {
    this.eventStore = eventStore;
    this.metricsCounter = metricsCounter;
  }

  public EventStore getEventStore() {
    return eventStore;
  }

  public EventStore getMetricsCounter() {
    return metricsCounter;
  }
}

// Stand-in for the obfuscated persisted-event type (row id, context, event) that EventStore.loadEvents returns.
package store;

/** An event as loaded from the events table: its row id, the context it was loaded for, and the event. */
public final class StoredEvent {
  private final long id;
  private final Object context;
  private final Event event;

  public StoredEvent(long id, Object context, Event event) {
    this.id = id;
    this.context = context;
    this.event = event;
  }

  /** The events table's _id. */
  public long getId() {
    return id;
  }

  /** What the row was loaded for; EventStore.loadEvents puts an EventQuery of the row's transport and priority here. */
  public Object getContext() {
    return context;
  }

  public Event getEvent() {
    return event;
  }

  @Override
  public String toString() {
    return "StoredEvent{id=" + id + ", context=" + context + ", event=" + event + "}";
  }
}

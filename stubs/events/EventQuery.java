// Stand-in for the obfuscated query type (transport name plus priority) that EventStore.loadEvents takes.
package events;

import transport.Transport;

/** Selects stored events of one priority, and of one transport when transportName is not null. */
public final class EventQuery {
  private final String transportName;
  private final Transport priority;

  public EventQuery(String transportName, Transport priority) {
    if (priority == null) {
      throw new NullPointerException("priority");
    }
    this.transportName = transportName;
    this.priority = priority;
  }

  /** The transport to match, or null for every transport. */
  public String getTransportName() {
    return transportName;
  }

  public Transport getPriority() {
    return priority;
  }

  /** A new query with the same transport name and the given priority. */
  public EventQuery withPriority(Transport priority) {
    return new EventQuery(transportName, priority);
  }

  @Override
  public String toString() {
    return "EventQuery{transportName=" + transportName + ", priority=" + priority + "}";
  }
}

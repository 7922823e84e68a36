// Stand-in for the obfuscated reason enum used when EventStore.recordDropped counts dropped events.
package logging;

/** Why events were dropped. The INVALID_PAYLOD spelling is the one the callers use. */
public enum FailureReason {
  INVALID_PAYLOD,
  MAX_RETRIES_REACHED
}

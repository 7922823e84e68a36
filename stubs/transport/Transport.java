// Stand-in for the obfuscated event-priority enum that PlayerDispatcher iterates with values().
package transport;

/** Event priorities in declared order; the events table stores the ordinal in its priority column. */
public enum Transport {
  DEFAULT,
  VERY_LOW,
  HIGHEST
}

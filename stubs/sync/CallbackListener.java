// Stand-in for the obfuscated critical-section callback (run under a store's guard); PlayerDispatcher implements it.
package sync;

/** A unit of work that returns a result, run by whoever holds it. */
public interface CallbackListener<T> {
  T execute();
}

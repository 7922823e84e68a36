// Stand-in for the obfuscated one-argument function type that PlayerDispatcher implements
// (datatransport's SQLiteEventStore.Function is package-private).
package store;

/** Turns one input into one output. */
public interface Converter<I, O> {
  O apply(I input);
}

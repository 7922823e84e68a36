// Stand-in for an obfuscated future type next to Guava (not part of Guava): the input future of DispatchTask mode 4.
package com.google.common.util.concurrent;

/** A listenable future of any value. */
public interface F_2 extends ListenableFuture<Object> {}

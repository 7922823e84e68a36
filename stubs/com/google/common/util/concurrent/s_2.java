// Stand-in for an obfuscated async function next to Guava (not part of Guava): the transform of DispatchTask mode 4.
package com.google.common.util.concurrent;

/** Turns a value into a future of another value. */
public interface s_2 extends AsyncFunction<Object, Object> {}

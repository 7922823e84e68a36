// Stand-in for an obfuscated settable future next to Guava (not part of Guava): the output future of DispatchTask modes 4 and 5.
package com.google.common.util.concurrent;

import androidx.annotation.Nullable;

/** A future completed from outside, like Guava's SettableFuture (which is final, so this builds on AbstractFuture). */
public final class L_2 extends AbstractFuture<Object> {

  @Override
  public boolean set(@Nullable Object value) {
    return super.set(value);
  }

  @Override
  public boolean setException(Throwable throwable) {
    return super.setException(throwable);
  }

  @Override
  public boolean setFuture(ListenableFuture<?> future) {
    return super.setFuture(future);
  }
}

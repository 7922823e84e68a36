// Stand-in for Play services' TaskCompletionSource (not served here), with the members the Firebase plugin stand-ins call.
package com.google.android.gms.tasks;

/** Completed once, with a result or an exception; later completions are refused. */
public class TaskCompletionSource<T> {
  private boolean complete;
  private T result;
  private Exception exception;

  public TaskCompletionSource() {}

  public synchronized void setResult(T result) {
    if (complete) {
      throw new IllegalStateException("Task is already complete");
    }
    complete = true;
    this.result = result;
  }

  public synchronized void setException(Exception exception) {
    if (complete) {
      throw new IllegalStateException("Task is already complete");
    }
    complete = true;
    this.exception = exception;
  }
}

/*
 * Maps a fixed kind to a one-argument function. Kind 0 turns a PluginValue into the string of its
 * value, kind 1 returns Unit.INSTANCE, and every other kind returns null, some after reading a
 * callback class's field.
 */
package app.player;

import callbacks.CancelCallback;
import callbacks.CompletionCallback;
import callbacks.ErrorCallback;
import callbacks.ReplyCallback;

import lang.Unit;

import text.PluginValue;

import functions.Function1;

public final class SwitchFunction implements Function1 {
  /**
   * Fixed at construction; any value outside 0 to 4 takes the default branch.
   */
  public final int kind;

  public SwitchFunction(int paramInt) {
    kind = paramInt;
  }

  @Override
  public final Object invoke(Object paramObject) {
    // the static reads below only make sure the classes are initialised
    switch (kind) {
      default:
        int replyInit = ReplyCallback.initTrigger;
        return null;
      case 4:
        int cancelInit = CancelCallback.initTrigger;
        return null;
      case 3:
        int errorInit = ErrorCallback.initTrigger;
        return null;
      case 2:
        return null;
      case 1:
        int completionInit = CompletionCallback.initTrigger;
        return Unit.INSTANCE;
      case 0:
        break;
    } 
    return String.valueOf(((PluginValue)paramObject).value);
  }
}

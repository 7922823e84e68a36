/*
 * Turns a Throwable into the three-element list the Dart side of a pigeon channel reads as an
 * error: the exception's class name, its text, and its cause with the stack trace.
 */
package errors

import android.util.Log

object ErrorWrapper {
    fun wrapError(exception: Throwable): List<Any?> = listOf(
        exception.javaClass.simpleName,
        exception.toString(),
        "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
}

/*
 * Thrown when the wakelock is asked for while no activity is attached; the handlers send it back as
 * an error reply.
 */
package wakelock

class ActivityUnavailableException : Exception("wakelock requires a foreground activity")

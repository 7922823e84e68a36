/*
 * Handles two wakelock message channels, picking the branch by kind. Kind 0 passes a ToggleMessage
 * to the host. Any other kind checks whether FLAG_KEEP_SCREEN_ON is set on the activity's window.
 * The reply is always a list: [null] for a toggle, [IsEnabledMessage] for the query, or the
 * ErrorWrapper output when any Throwable is caught. Exceptions inside the try therefore go back to
 * the caller as data.
 */
package wakelock

import errors.ErrorWrapper

import android.view.WindowManager

import io.flutter.plugin.common.BasicMessageChannel

/** Routes WakelockPlusApi channel messages to [WakelockHost]. */
class WakelockApiHandler(
    private val host: WakelockHost,
    private val kind: Int,
) : BasicMessageChannel.MessageHandler<Any?> {

    override fun onMessage(msg: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            0 -> {
                // The decoded message is a list whose first element the codec has turned into a
                // ToggleMessage.
                val message = (msg as List<Any?>)[0] as ToggleMessage
                val result: List<Any?> = try {
                    host.toggle(message)
                    listOf(null)
                } catch (t: Throwable) {
                    ErrorWrapper.wrapError(t)
                }
                reply.reply(result)
            }
            else -> {
                val result: List<Any?> = try {
                    // A missing activity throws ActivityUnavailableException. The catch below
                    // turns it into an error reply.
                    val activity = host.activityHolder!!.activity
                        ?: throw ActivityUnavailableException()
                    // The flag bit is masked out of the window flags. Any non-zero result means
                    // keep-screen-on is active.
                    val enabled = (activity.window.attributes.flags and
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
                    listOf(IsEnabledMessage(enabled))
                } catch (t: Throwable) {
                    ErrorWrapper.wrapError(t)
                }
                reply.reply(result)
            }
        }
    }
}

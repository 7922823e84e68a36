/*
 * Registers or removes handlers on the toggle and isEnabled channels, which share one lazily built
 * codec. Given a host, each channel gets a WakelockApiHandler: kind 0 for toggle and kind 1 for
 * isEnabled, matching that class's branches. Given null, both handlers are cleared, so
 * setUp(messenger, null) detaches the API.
 */
package wakelock

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Binds [WakelockHost] onto the wakelock_plus_platform_interface channels. */
object WakelockPlusApiSetup {
    /**
     * Built on first use and shared by both channels, so they encode and decode messages the same
     * way.
     */
    val codec: MessageCodec<Any?> by lazy { WakelockPlusApiCodec() }

    fun setUp(binaryMessenger: BinaryMessenger, api: WakelockHost?) {
        run {
            // The name must match the Dart side exactly, or messages never reach this handler.
            BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle",
                codec
            ).also { ch ->
                if (api != null) {
                    val listener = WakelockApiHandler(api, 0)
                    ch.setMessageHandler(listener)
                } else {
                    // A null handler unregisters the channel on this messenger.
                    ch.setMessageHandler(null)
                }
            }
        }
        run {
            BasicMessageChannel<Any?>(
                binaryMessenger,
                "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.isEnabled",
                codec
            ).also { ch ->
                if (api != null) {
                    val listener = WakelockApiHandler(api, 1)
                    ch.setMessageHandler(listener)
                } else {
                    ch.setMessageHandler(null)
                }
            }
        }
    }
}

/*
 * The standard message codec plus the two wakelock message types, each written as its own type
 * byte followed by its field list: 128 for IsEnabledMessage and 129 for ToggleMessage.
 */
package wakelock

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

class WakelockPlusApiCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        @Suppress("UNCHECKED_CAST")
        return when (type) {
            128.toByte() -> (readValue(buffer) as List<Any?>?)?.let { IsEnabledMessage.fromList(it) }
            129.toByte() -> (readValue(buffer) as List<Any?>?)?.let { ToggleMessage.fromList(it) }
            else -> super.readValueOfType(type, buffer)
        }
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is IsEnabledMessage -> {
                stream.write(128)
                writeValue(stream, value.toList())
            }
            is ToggleMessage -> {
                stream.write(129)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}

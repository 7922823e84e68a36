/*
 * Stateless static helpers shared across the app. They cover precondition checks that throw
 * IllegalArgumentException, IndexOutOfBoundsException, NullPointerException or
 * IllegalStateException with formatted messages, hex encoding and decoding, overflow-checked
 * addition, reflection and proxy utilities, and validation of a billing result Bundle. The index
 * checks share badPositionMessage for their wording, and message text goes through
 * MessageFormatter.format only once a check has failed. The two abstract members are left to
 * subclasses; nothing in the companion touches instance state.
 */
package app.util

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.util.Log
import androidx.privacysandbox.ads.adservices.java.internal.a_2
import app.text.MessageFormatter
import com.android.billingclient.api.b0_2
import com.android.billingclient.api.e0_2
import com.android.billingclient.api.l
import com.google.android.gms.internal.play_billing.zze
import com.google.common.util.concurrent.v_2
import java.io.Serializable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import kotlin.reflect.KClass

abstract class AppHelpers {

    abstract fun countFor(state: v_2): Int

    abstract fun write(bytes: ByteArray, offset: Int, length: Int)

    companion object {

        @JvmStatic
        fun coroutineStackElement(name: String, exception: Exception): StackTraceElement {
            // Throws if the exception carries an empty stack trace; otherwise keeps the top
            // frame's file and line under a synthetic class "_COROUTINE.<name>" and method "_".
            val element = exception.stackTrace[0]
            return StackTraceElement("_COROUTINE.$name", "_", element.fileName, element.lineNumber)
        }

        @JvmStatic
        fun badPositionMessage(index: Int, size: Int, desc: String?): String {
            // A negative index wins over a negative size: index -1 with size -5 yields the "must
            // not be negative" text rather than an exception.
            if (index < 0) {
                return MessageFormatter.format("%s (%s) must not be negative", desc, index)
            }
            if (size < 0) {
                throw IllegalArgumentException(a_2.f(size, "negative size: "))
            }
            return MessageFormatter.format("%s (%s) must not be greater than size (%s)", desc, index, size)
        }

        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            val builder = StringBuilder(bytes.size * 2)
            for (i in bytes.indices) {
                builder.append(String.format("%02x", bytes[i]))
            }
            return builder.toString()
        }

        @JvmStatic
        fun createProxy(type: Class<*>, handler: InvocationHandler?): Any? {
            if (handler == null) {
                return null
            }
            // newProxyInstance requires type to be an interface; the proxy implements only that
            // interface and is defined through AppHelpers' class loader. A null handler yields
            // null instead of a proxy.
            return type.cast(Proxy.newProxyInstance(AppHelpers::class.java.classLoader, arrayOf(type), handler))
        }

        @JvmStatic
        fun checkArgumentWithValue(value: Long, condition: Boolean, message: String?) {
            if (!condition) {
                // The message is formatted only on failure, with value as its single argument.
                throw IllegalArgumentException(MessageFormatter.format(message, value))
            }
        }

        @JvmStatic
        fun checkArgument(condition: Boolean) {
            if (!condition) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkArgumentWithMessage(condition: Boolean, message: String?) {
            if (!condition) {
                throw IllegalArgumentException(message)
            }
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            // Valid element indexes are 0 through size-1; e.g. index 3 with size 3 fails with
            // "must be less than size (3)".
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                // A negative size is only reported when the index itself is non-negative.
                if (size < 0) {
                    val sizeMessage = a_2.f(size, "negative size: ")
                    throw IllegalArgumentException(sizeMessage)
                }
                message = MessageFormatter.format("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = MessageFormatter.format("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        @JvmStatic
        fun checkNotNullValue(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionMessage(index, size, "index"))
            }
        }

        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            // Accepts 0 <= start <= end <= size. The message blames start first, then end, then
            // their order: start 5, end 3, size 10 has both in range and reports end less than
            // start.
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start >= 0 && start <= size) {
                        if (end >= 0 && end <= size) {
                            MessageFormatter.format("end index (%s) must not be less than start index (%s)", end, start)
                        } else {
                            badPositionMessage(end, size, "end index")
                        }
                    } else {
                        badPositionMessage(start, size, "start index")
                    }
                )
            }
        }

        @JvmStatic
        fun checkState(condition: Boolean, message: String?) {
            if (!condition) {
                throw IllegalStateException(message)
            }
        }

        @JvmStatic
        fun checkedAdd(x: Int, y: Int): Int {
            // Adds in Long so the true sum is exact; Int.MAX_VALUE + 1 gives 2147483648, which
            // narrows to -2147483648, so the mismatch throws.
            val sum = x.toLong() + y
            val narrowed = sum.toInt()
            if (sum != narrowed.toLong()) {
                throw ArithmeticException("overflow: checkedAdd($x, $y)")
            }
            return narrowed
        }

        @JvmStatic
        fun toLongArrayOrNull(value: Serializable?): LongArray? {
            if (value is IntArray) {
                val result = LongArray(value.size)
                for (i in value.indices) {
                    result[i] = value[i].toLong()
                }
                return result
            }
            if (value is LongArray) {
                // Returned as is, not copied, while an IntArray is widened into a new array; any
                // other value gives null.
                return value
            }
            return null
        }

        @JvmStatic
        fun hexToBytes(hex: String): ByteArray {
            if (hex.length % 2 != 0) {
                throw IllegalArgumentException("Expected a string of even length")
            }
            val size = hex.length / 2
            val bytes = ByteArray(size)
            for (i in 0 until size) {
                val pos = i * 2
                // Character.digit accepts both letter cases and returns -1 for a non-hex char;
                // e.g. "1F" gives 1*16+15 = 31.
                val high = Character.digit(hex[pos], 16)
                val low = Character.digit(hex[pos + 1], 16)
                if (high == -1 || low == -1) {
                    throw IllegalArgumentException("input is not hexadecimal")
                }
                bytes[i] = (high * 16 + low).toByte()
            }
            return bytes
        }

        @JvmStatic
        fun hasReturnType(method: Method, clazz: KClass<*>): Boolean {
            val javaClass = clazz.java
            // Exact class equality, so a subtype or a boxed/primitive mismatch returns false.
            return method.returnType == javaClass
        }

        @JvmStatic
        fun toHex(bytes: ByteArray): String {
            val builder = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // Masking to 0..255 keeps negative bytes from indexing out of range: byte -1
                // becomes 255, written as "ff".
                val value = b.toInt() and 0xff
                builder.append("0123456789abcdef"[value / 16])
                builder.append("0123456789abcdef"[value % 16])
            }
            return builder.toString()
        }

        @JvmStatic
        fun interleave(first: String, second: String): String {
            val diff = first.length - second.length
            // first must be as long as second or one longer; "ace" and "bd" give "abcde".
            if (diff < 0 || diff > 1) {
                throw IllegalArgumentException("Invalid input received")
            }
            val capacity = second.length + first.length
            val builder = StringBuilder(capacity)
            for (i in first.indices) {
                builder.append(first[i])
                if (second.length > i) {
                    builder.append(second[i])
                }
            }
            return builder.toString()
        }

        // Resolves an attribute of the platform Animation.Activity style to a resource id, or -1
        @JvmStatic
        fun getActivityAnimationResource(context: Context, attr: Int): Int {
            val array: TypedArray = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attr))
            val resourceId = array.getResourceId(0, -1)
            // Recycled before returning so the TypedArray is not held after the id is read.
            array.recycle()
            return resourceId
        }

        @JvmStatic
        fun guardReflection(message: String?, block: () -> Boolean): Boolean {
            var result = false
            try {
                val value = block()
                // A false result logs message when one is given; only ClassNotFoundException and
                // NoSuchMethodException are caught and mapped to false, and any other exception
                // propagates.
                if (!value && message != null) {
                    Log.e("ReflectionGuard", message)
                }
                result = value
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + (message ?: ""))
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + (message ?: ""))
            }
            return result
        }

        @JvmStatic
        fun checkPurchasesBundle(bundle: Bundle?, operation: String): e0_2 {
            // Checks run in a fixed order: null bundle, non-zero response code, missing list keys,
            // then null lists. Each failure returns e0_2 with its own number, and only the
            // response-code failure carries the code and debug message read from the bundle
            // instead of b0_2.i.
            val error: l = b0_2.i
            if (bundle == null) {
                zze.zzl("BillingClient", "$operation got null owned items list")
                return e0_2(error, 54)
            }
            val responseCode = zze.zzb(bundle, "BillingClient")
            val debugMessage = zze.zzh(bundle, "BillingClient")
            val builder = l.a()
            builder.a = responseCode
            builder.b = debugMessage
            val result = builder.a()
            if (responseCode != 0) {
                zze.zzl("BillingClient", "$operation failed. Response code: $responseCode")
                return e0_2(result, 23)
            }
            // All three keys must be present before any list is read; a missing key falls through
            // to the result numbered 55.
            if (bundle.containsKey("INAPP_PURCHASE_ITEM_LIST") && bundle.containsKey("INAPP_PURCHASE_DATA_LIST")
                && bundle.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                val items = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")
                val purchases = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST")
                val signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST")
                if (items == null) {
                    zze.zzl("BillingClient", "Bundle returned from $operation contains null SKUs list.")
                    return e0_2(error, 56)
                }
                if (purchases == null) {
                    zze.zzl("BillingClient", "Bundle returned from $operation contains null purchases list.")
                    return e0_2(error, 57)
                }
                if (signatures == null) {
                    zze.zzl("BillingClient", "Bundle returned from $operation contains null signatures list.")
                    return e0_2(error, 58)
                }
                // Success only when the code is 0 and all three lists are non-null; their contents
                // and lengths are not compared.
                return e0_2(b0_2.j, 1)
            }
            zze.zzl("BillingClient", "Bundle returned from $operation doesn't contain required fields.")
            return e0_2(error, 55)
        }
    }
}

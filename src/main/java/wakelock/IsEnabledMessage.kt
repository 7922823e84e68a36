/*
 * The answer of WakelockPlusApi.isEnabled: whether the screen is kept on. On the channel it travels
 * as a one-element list.
 */
package wakelock

data class IsEnabledMessage(val enabled: Boolean? = null) {
    fun toList(): List<Any?> = listOf(enabled)

    companion object {
        fun fromList(list: List<Any?>): IsEnabledMessage = IsEnabledMessage(list[0] as Boolean?)
    }
}

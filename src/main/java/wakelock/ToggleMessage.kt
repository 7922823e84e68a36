/*
 * The argument of WakelockPlusApi.toggle: whether the screen is to stay on. On the channel it
 * travels as a one-element list.
 */
package wakelock

data class ToggleMessage(val enable: Boolean? = null) {
    fun toList(): List<Any?> = listOf(enable)

    companion object {
        fun fromList(list: List<Any?>): ToggleMessage = ToggleMessage(list[0] as Boolean?)
    }
}

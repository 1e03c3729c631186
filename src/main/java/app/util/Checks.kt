/*
 * checkState throws IllegalStateException carrying the message when the condition is false.
 */
package util

object Checks {
    @JvmStatic
    fun checkState(message: String?, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

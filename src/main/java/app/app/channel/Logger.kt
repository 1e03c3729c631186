/*
 * Forwards debug messages to Android's Log.d under the given tag.
 */
package app.channel

import android.util.Log

object Logger {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}

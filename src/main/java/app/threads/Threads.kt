/*
 * Throws IllegalStateException when called from any thread other than the main looper's.
 */
package threads

import android.os.Looper
import util.Checks

object Threads {
    @JvmStatic
    fun checkMainThread() {
        Checks.checkState("Not in application's main thread", Looper.getMainLooper().isCurrentThread)
    }
}

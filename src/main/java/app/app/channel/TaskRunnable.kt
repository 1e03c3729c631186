package app.channel

import android.widget.Toast

/** Kind 11 shows the toast that the owner keeps in secondary. */
class TaskRunnable(
    @JvmField val kind: Int,
    @JvmField val owner: PluginHandler,
) : Runnable {
    override fun run() {
        when (this.kind) {
            // Does nothing when no toast is held, and any other kind does nothing.
            11 -> (owner.secondary as Toast?)?.show()
        }
    }
}

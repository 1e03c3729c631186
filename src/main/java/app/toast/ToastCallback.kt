package toast

import android.widget.Toast
import app.channel.PluginHandler

/** Clears the handler's toast once it is hidden. */
class ToastCallback(private val handler: PluginHandler) : Toast.Callback() {
    override fun onToastHidden() {
        // Dropping the reference means kind 11 will not show a hidden toast again.
        handler.secondary = null
    }
}

package app.channel

import android.content.Intent
import android.content.pm.PackageManager
import messaging.MethodCallHandler
import platform.MethodResult

/**
 * Kind 16 answers the process-text queries of the PackageManager in the owner's primary. source
 * holds the keyboard side's container of responders.
 */
class HandlerBridge(
    @JvmField val kind: Int,
    @JvmField val owner: PluginHandler,
) : MethodCallHandler {

    @JvmField
    var source: Any? = null

    override fun onMethodCall(call: PluginHandler, response: MethodResult) {
        // Only kind 16 answers, and only to queryTextActions; every other call answers not
        // implemented.
        if (this.kind != 16 || call.primary != "ProcessText.queryTextActions") {
            response.notImplemented()
            return
        }
        val packageManager = owner.primary as PackageManager
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
        val actions = HashMap<String, String>()
        for (info in packageManager.queryIntentActivities(intent, 0)) {
            // Keyed by activity class name, so two activities with the same class name keep only
            // the later label.
            actions[info.activityInfo.name] = info.loadLabel(packageManager).toString()
        }
        response.success(actions)
    }
}

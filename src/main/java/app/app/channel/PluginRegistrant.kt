package app.channel

import android.content.Context
import channels.Channel
import engine.BinaryMessenger
import messaging.StandardMethodCodec

/** The start: the engine calls this to bind the platform, text input, localization, process-text and toast channels. */
object PluginRegistrant {
    @JvmStatic
    fun registerWith(messenger: BinaryMessenger, context: Context) {
        PluginHandler(messenger, 7)
        PluginHandler(messenger, 10)
        PluginHandler(messenger, 12)
        // The package manager is what the process-text channel queries.
        PluginHandler(messenger, context.packageManager)
        // The toast channel uses the standard binary codec, so its arguments arrive as maps and
        // lists.
        Channel(messenger, "PonnamKarthik/fluttertoast", StandardMethodCodec.INSTANCE, null)
            .setHandler(PluginHandler(context, 2))
    }
}

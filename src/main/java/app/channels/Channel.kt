package channels

import app.channel.PluginHandler
import engine.BinaryMessenger
import messaging.MessageHandler

/** A named channel on the messenger; its handler is wrapped in a dispatching PluginHandler. */
class Channel(
    private val messenger: BinaryMessenger,
    @JvmField val name: String,
    @JvmField val codec: Any,
    taskQueue: Any?,
) {
    fun setHandler(handler: Any) {
        // A MessageHandler gets kind 12 and any other handler kind 13, so basic messages and
        // method calls are dispatched differently.
        messenger.setMessageHandler(name, PluginHandler(handler, if (handler is MessageHandler) 12 else 13, this))
    }
}

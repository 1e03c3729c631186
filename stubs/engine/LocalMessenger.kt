// Stand-in for the engine's messenger (the host program that loads this plug-in): keeps one
// handler per channel name and delivers a message sent from the engine's side in-process.
package engine

import messaging.BinaryMessageHandler
import java.nio.ByteBuffer

class LocalMessenger : BinaryMessenger {
    @JvmField
    val handlers = HashMap<String, BinaryMessageHandler>()

    override fun setMessageHandler(channel: String, handler: BinaryMessageHandler?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }

    /** Sends a message as the engine does; a channel with no handler replies null. */
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply) {
        val handler = handlers[channel]
        // Null messages skip the handler, unlike Flutter, which delivers null.
        if (handler == null || message == null) {
            callback.reply(null)
        } else {
            handler.onMessage(message, callback)
        }
    }
}

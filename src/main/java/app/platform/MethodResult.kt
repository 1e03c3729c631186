/*
 * Each method turns one outcome into bytes with the channel's codec and sends them through the
 * BinaryReply; notImplemented sends null instead.
 */
package platform

import app.channel.PluginHandler
import channels.Channel
import engine.BinaryReply
import messaging.MethodCodec

/** Answers one method call, encoded with the codec of the owner's channel. */
class MethodResult(
    private val owner: PluginHandler,
    @JvmField val kind: Int,
    private val reply: BinaryReply,
) {
    /**
     * Looked up on every reply; owner.secondary must hold a Channel whose codec is a MethodCodec,
     * or the cast throws.
     */
    private val codec: MethodCodec
        get() = (owner.secondary as Channel).codec as MethodCodec

    fun success(result: Any?) {
        reply.reply(codec.encodeSuccessEnvelope(result))
    }

    fun error(code: String, message: String?, details: Any?) {
        reply.reply(codec.encodeErrorEnvelope(message, details, code))
    }

    fun notImplemented() {
        reply.reply(null)
    }
}

package messaging

import app.channel.PluginHandler
import java.nio.ByteBuffer

/**
 * Each encoder must match its decoder. The code of encodeErrorEnvelope defaults to "error" when
 * omitted.
 */
interface MethodCodec {
    fun decodeMethodCall(methodCall: ByteBuffer): PluginHandler

    fun encodeSuccessEnvelope(result: Any?): ByteBuffer?

    fun encodeErrorEnvelope(message: String?, details: Any?, code: String = "error"): ByteBuffer?

    fun encodeMethodCall(method: String, arguments: Any?): ByteBuffer?

    /** Returns the result of a success envelope; an error envelope throws with its code and message. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}

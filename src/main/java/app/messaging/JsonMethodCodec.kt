/*
 * Converts between values and UTF-8 JSON bytes through org.json, for both plain messages and
 * method calls. Calls and envelopes are built as a JSONObject or JSONArray and sent through
 * encodeMessage. Decoding reads the whole remaining buffer, parses one JSON value and turns
 * JSONObject.NULL into null. The private constructor leaves INSTANCE as the only instance.
 */
package messaging

import app.channel.PluginHandler
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

/** UTF-8 JSON: a call is {"method": m, "args": a}, a success envelope [result], an error [code, message, details]. */
class JsonMethodCodec private constructor() : MethodCodec, MessageCodec {

    companion object {
        @JvmField
        val INSTANCE = JsonMethodCodec()
    }

    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val json = JSONObject.wrap(message)
        // Without quote a bare string would go out unquoted and not parse back; with it ping
        // travels as "ping" with its quotes.
        val text = if (json is String) JSONObject.quote(json) else json.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Consumes the buffer from its position to its limit.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return JSONTokener(String(bytes, Charsets.UTF_8)).nextValue()
    }

    override fun decodeMethodCall(methodCall: ByteBuffer): PluginHandler {
        val json = decodeMessage(methodCall) as JSONObject
        // Missing args become null, while a missing method makes getString throw JSONException.
        return PluginHandler(json.getString("method"), 6, unwrap(json.opt("args")))
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer? {
        return encodeMessage(JSONArray().put(JSONObject.wrap(result)))
    }

    override fun encodeErrorEnvelope(message: String?, details: Any?, code: String): ByteBuffer? {
        return encodeMessage(JSONArray().put(code).put(JSONObject.wrap(message)).put(JSONObject.wrap(details)))
    }

    override fun encodeMethodCall(method: String, arguments: Any?): ByteBuffer? {
        return encodeMessage(JSONObject().put("method", method).put("args", JSONObject.wrap(arguments)))
    }

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val json = decodeMessage(envelope) as JSONArray
        // One element means success; an error array holds code, message and details and becomes an
        // IllegalStateException reading "code: message", such as "error: boom".
        if (json.length() == 1) {
            return unwrap(json.opt(0))
        }
        throw IllegalStateException(json.getString(0) + ": " + unwrap(json.opt(1)))
    }

    private fun unwrap(value: Any?): Any? = if (value == JSONObject.NULL) null else value
}

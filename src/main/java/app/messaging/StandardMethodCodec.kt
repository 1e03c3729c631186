/*
 * Encodes values into a growing byte stream with one tag byte per value, and decodes them from a
 * little-endian ByteBuffer starting at its current position. A method call is the method-name
 * string followed by one arguments value; a reply envelope starts with byte 0 and the result, or
 * with byte 1 then code, message and details. Strings, lists and maps share one compact size
 * prefix on both sides. A value of an unlisted kind throws IllegalArgumentException when written,
 * and an unknown tag throws it when read.
 */
package messaging

import app.channel.PluginHandler
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The engine's standard binary format, little-endian: 0 null, 1 true, 2 false, 3 int32, 4 int64,
 * 6 float64 (aligned to 8 bytes), 7 UTF-8 string, 12 list, 13 map.
 */
class StandardMethodCodec private constructor() : MethodCodec {

    companion object {
        @JvmField
        val INSTANCE = StandardMethodCodec()
    }

    override fun decodeMethodCall(methodCall: ByteBuffer): PluginHandler {
        // Order sets the byte order of the caller's buffer in place and returns that same buffer.
        val buffer = methodCall.order(ByteOrder.LITTLE_ENDIAN)
        val method = readValue(buffer) as String
        // The arguments are the one value after the name; any bytes past it are ignored.
        return PluginHandler(method, 6, readValue(buffer))
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteBuffer? = encode(0, result)

    override fun encodeErrorEnvelope(message: String?, details: Any?, code: String): ByteBuffer? =
        encode(1, code, message, details)

    /**
     * No envelope byte, so a call starts directly with the name's tag 7.
     */
    override fun encodeMethodCall(method: String, arguments: Any?): ByteBuffer? = encode(null, method, arguments)

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val buffer = envelope.order(ByteOrder.LITTLE_ENDIAN)
        // Any first byte other than 0 is read as an error envelope.
        if (buffer.get().toInt() == 0) {
            return readValue(buffer)
        }
        // Reads code, then message; details, the third value, is left unread.
        throw IllegalStateException("${readValue(buffer)}: ${readValue(buffer)}")
    }

    private fun encode(envelope: Int?, vararg values: Any?): ByteBuffer {
        val out = ByteArrayOutputStream()
        if (envelope != null) {
            // write(Int) keeps only the low 8 bits of the value.
            out.write(envelope)
        }
        for (value in values) {
            writeValue(out, value)
        }
        return ByteBuffer.wrap(out.toByteArray())
    }

    private fun writeValue(out: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> out.write(0)
            // True and false are matched by equality before the numeric branches.
            true -> out.write(1)
            false -> out.write(2)
            is Int, is Short, is Byte -> {
                // Short and Byte are widened and sent as int32, so they decode as Int.
                out.write(3)
                writeLittleEndian(out, (value as Number).toLong(), 4)
            }
            is Long -> {
                out.write(4)
                writeLittleEndian(out, value, 8)
            }
            is Double, is Float -> {
                out.write(6)
                // Pads with zeros until the stream length is a multiple of 8, counted from the
                // start of the whole message: a tag written at offset 9 makes the length 10, and
                // six zeros bring it to 16.
                while (out.size() % 8 != 0) {
                    out.write(0)
                }
                // Floats are widened to double and decode as Double.
                writeLittleEndian(out, (value as Number).toDouble().toRawBits(), 8)
            }
            is String -> {
                // The size counts UTF-8 bytes, not characters: 300 copies of é take 600 bytes.
                val bytes = value.toByteArray(Charsets.UTF_8)
                out.write(7)
                writeSize(out, bytes.size)
                out.write(bytes)
            }
            is List<*> -> {
                out.write(12)
                writeSize(out, value.size)
                value.forEach { writeValue(out, it) }
            }
            is Map<*, *> -> {
                out.write(13)
                writeSize(out, value.size)
                for ((key, item) in value) {
                    writeValue(out, key)
                    writeValue(out, item)
                }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun writeSize(out: ByteArrayOutputStream, size: Int) {
        // Sizes 0 to 253 take one byte, so 254 and 255 are free as markers; 600 is written as 254,
        // 0x58, 0x02.
        if (size < 254) {
            out.write(size)
        } else if (size <= 0xffff) {
            out.write(254)
            writeLittleEndian(out, size.toLong(), 2)
        } else {
            // Sizes above 65535 use marker 255 and four bytes.
            out.write(255)
            writeLittleEndian(out, size.toLong(), 4)
        }
    }

    private fun writeLittleEndian(out: ByteArrayOutputStream, value: Long, byteCount: Int) {
        for (i in 0 until byteCount) {
            // Low byte first; shr on a Long keeps sign bits, so -1 as int32 becomes four 0xff
            // bytes.
            out.write((value shr (8 * i)).toInt() and 0xff)
        }
    }

    private fun readSize(buffer: ByteBuffer): Int {
        return when (val size = buffer.get().toInt() and 0xff) {
            // Masked so a two-byte size above 32767 stays positive.
            254 -> buffer.short.toInt() and 0xffff
            255 -> buffer.int
            else -> size
        }
    }

    private fun readValue(buffer: ByteBuffer): Any? {
        return when (val type = buffer.get().toInt()) {
            0 -> null
            1 -> true
            2 -> false
            3 -> buffer.int
            4 -> buffer.long
            6 -> {
                // Rounds the position up to the next multiple of 8, matching the writer's padding:
                // 10 becomes 16 and 16 stays 16.
                buffer.position((buffer.position() + 7) and 7.inv())
                buffer.double
            }
            7 -> {
                val bytes = ByteArray(readSize(buffer))
                buffer.get(bytes)
                String(bytes, Charsets.UTF_8)
            }
            12 -> ArrayList<Any?>().apply { repeat(readSize(buffer)) { add(readValue(buffer)) } }
            // Arguments are evaluated left to right, so each key is read before its value, as
            // writeValue wrote them.
            13 -> HashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(readValue(buffer), readValue(buffer)) } }
            else -> throw IllegalArgumentException("Message corrupted: unknown type $type")
        }
    }
}

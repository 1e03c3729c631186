package engine

import java.nio.ByteBuffer

/**
 * Receives one encoded reply; callers here send null for a not-implemented answer.
 */
fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}

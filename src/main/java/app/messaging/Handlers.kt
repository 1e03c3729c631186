/*
 * Callback contracts for channels: method-call handlers answer through MethodResult, binary
 * handlers through BinaryReply, and plain message handlers through Reply.
 */
package messaging

import app.channel.PluginHandler
import engine.BinaryReply
import platform.MethodResult
import java.nio.ByteBuffer

interface MethodCallHandler {
    fun onMethodCall(call: PluginHandler, response: MethodResult)
}

interface BinaryMessageHandler {
    fun onMessage(byteBuffer: ByteBuffer, reply: BinaryReply)
}

fun interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}

interface Reply {
    fun handleMessage(message: Any?)
}

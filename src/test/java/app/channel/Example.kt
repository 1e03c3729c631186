package app.channel

import engine.LocalMessenger
import messaging.JsonMethodCodec
import messaging.MethodCodec
import messaging.StandardMethodCodec
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the engine's part: binds the plug-in on the messenger stand-in, sends a few calls and
 * prints each decoded reply. Run with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val messenger = LocalMessenger()

    @Test
    fun run() {
        // Registration must come first: a channel with no handler replies null, and every call
        // would print as not implemented.
        PluginRegistrant.registerWith(messenger, RuntimeEnvironment.getApplication())
        send("PonnamKarthik/fluttertoast", StandardMethodCodec.INSTANCE, "showToast", mapOf("msg" to "Hello from the engine"))
        send("flutter/platform", JsonMethodCodec.INSTANCE, "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.immersive")
        send("flutter/processtext", StandardMethodCodec.INSTANCE, "ProcessText.queryTextActions", null)
    }

    /**
     * One codec encodes the call and decodes the reply, so it must match the channel's handler.
     */
    private fun send(channel: String, codec: MethodCodec, method: String, arguments: Any?) {
        messenger.send(channel, codec.encodeMethodCall(method, arguments)) { reply ->
            println("$channel $method -> " + if (reply == null) "not implemented" else "success: ${codec.decodeEnvelope(reply)}")
        }
    }
}

/*
 * Robolectric tests that drive registered channels through a LocalMessenger: a call is encoded
 * with a codec, sent to the handler registered under a channel name, and its reply decoded back,
 * so each path runs through codec, dispatch, handler and MethodResult together. Beyond the channel
 * handlers, the tests cover errors thrown by handlers, plain message handlers, and a
 * StandardMethodCodec round trip. JUnit builds a new instance for each test, so each one starts
 * from an empty LocalMessenger and registers its own channels.
 */
package app.channel

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.TextView
import channels.Channel
import common.SystemBarConfig
import engine.LocalMessenger
import function.Consumer
import injection.Container
import keyboard.KeyEventSource
import keyboard.KeyResponder
import keyboard.Responder
import messaging.JsonMethodCodec
import messaging.MessageHandler
import messaging.MethodCallHandler
import messaging.MethodCodec
import messaging.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import platform.Brightness
import platform.MethodResult
import platform.SystemUiMode
import platform.SystemUiOverlay
import java.nio.ByteBuffer

/**
 * Robolectric supplies Android classes such as Toast and PackageManager on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val messenger = LocalMessenger()
    private val standard = StandardMethodCodec.INSTANCE
    private val json = JsonMethodCodec.INSTANCE

    /** Sends a call as the engine does; a null reply (not implemented) comes back as NOT_IMPLEMENTED. */
    private fun call(channel: String, codec: MethodCodec, method: String, arguments: Any? = null): Any? {
        var reply: ByteBuffer? = null
        var replied = false
        messenger.send(channel, codec.encodeMethodCall(method, arguments)) { replied = true; reply = it }
        // Requires the reply to arrive before send returns, and catches a handler that never
        // answers.
        assertTrue("no reply", replied)
        // A null reply is the not-implemented answer; otherwise decodeEnvelope returns the result
        // or throws IllegalStateException for an error envelope.
        return reply.let { if (it == null) NOT_IMPLEMENTED else codec.decodeEnvelope(it) }
    }

    /**
     * The registered handler is a PluginHandler whose primary is the HandlerAdapter; the adapter's
     * owner is the object whose secondary the tests replace.
     */
    private fun ownerOf(channel: String) =
        ((messenger.handlers[channel] as PluginHandler).primary as HandlerAdapter).owner

    @Test
    fun toastWithBackgroundShowsCustomView() {
        PluginRegistrant.registerWith(messenger, context)
        // The colors are Longs, so StandardMethodCodec sends them as int64, and fontSize as int32.
        val arguments = mapOf("msg" to "hello", "bgcolor" to 0xFF112233L, "textcolor" to 0xFFFFFFFFL, "fontSize" to 20)
        assertEquals(true, call(TOAST, standard, "showToast", arguments))
        val text = ShadowToast.getLatestToast().view!!.findViewById<TextView>(2131296467)
        assertEquals("hello", text.text.toString())
        // textcolor, sent as the Long 0xFFFFFFFF, must equal the view's Int color, compared
        // through toInt.
        assertEquals(0xFFFFFFFF.toInt(), text.currentTextColor)
        assertEquals(20f, text.textSize, 0.01f)
        // An unknown method on the toast channel gets the null not-implemented reply.
        assertEquals(NOT_IMPLEMENTED, call(TOAST, standard, "vibrate"))
    }

    @Test
    fun stockToastOnActivityThenCancel() {
        // Uses an Activity context and no background color; the latest toast's text is then read
        // directly.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PluginRegistrant.registerWith(messenger, activity)
        assertEquals(true, call(TOAST, standard, "showToast", mapOf("msg" to "plain", "length" to "long")))
        assertEquals("plain", ShadowToast.getTextOfLatestToast())
        assertEquals(true, call(TOAST, standard, "cancel"))
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled)
        // A second cancel still answers true, so cancelling an already cancelled toast is
        // accepted.
        assertEquals(true, call(TOAST, standard, "cancel"))
    }

    @Test
    fun platformCallsReachTheSystemUiConsumer() {
        PluginRegistrant.registerWith(messenger, context)
        val received = ArrayList<Any?>()
        // Replaces the owner's secondary so each parsed value lands in received, in call order.
        ownerOf(PLATFORM).secondary = Consumer { received.add(it) }
        // Unknown overlay names are dropped, so only TOP_OVERLAYS reaches the consumer.
        val overlays = listOf("SystemUiOverlay.top", "SystemUiOverlay.side")
        assertNull(call(PLATFORM, json, "SystemChrome.setEnabledSystemUIOverlays", overlays))
        // An unknown mode name still succeeds and arrives as EDGE_TO_EDGE.
        assertNull(call(PLATFORM, json, "SystemChrome.setEnabledSystemUIMode", "SystemUiMode.unknown"))
        val style = mapOf("statusBarColor" to 5, "statusBarIconBrightness" to "Brightness.dark")
        // Keys left out of the style map arrive as null fields in the SystemBarConfig.
        assertNull(call(PLATFORM, json, "SystemChrome.setSystemUIOverlayStyle", style))
        assertEquals(listOf(SystemUiOverlay.TOP_OVERLAYS), received[0])
        assertEquals(SystemUiMode.EDGE_TO_EDGE, received[1])
        val config = received[2] as SystemBarConfig
        assertEquals(5, config.statusBarColor)
        assertEquals(Brightness.DARK, config.statusBarIconBrightness)
        assertNull(config.systemNavigationBarColor)
        // A non-numeric color fails parsing; the error envelope decodes into an
        // IllegalStateException whose message starts with the code "error".
        val error = assertThrows(IllegalStateException::class.java) {
            call(PLATFORM, json, "SystemChrome.setSystemUIOverlayStyle", mapOf("statusBarColor" to "red"))
        }
        assertTrue(error.message!!.startsWith("error:"))
        // Still three, since the failed call handed nothing to the consumer.
        assertEquals(3, received.size)
    }

    @Test
    fun textInputReachesAttachedHandlerAndLocalizationIsNotImplemented() {
        PluginRegistrant.registerWith(messenger, context)
        // A MethodCallHandler in the owner's secondary receives the call and echoes the method
        // name, which sits in call.primary.
        ownerOf("flutter/textinput").secondary = object : MethodCallHandler {
            override fun onMethodCall(call: PluginHandler, response: MethodResult) {
                response.success(call.primary)
            }
        }
        assertEquals("TextInput.show", call("flutter/textinput", json, "TextInput.show"))
        // No handler is attached to the localization owner, so the call replies not implemented.
        assertEquals(NOT_IMPLEMENTED, call("flutter/localization", json, "Localization.getStringResource"))
    }

    @Test
    fun processTextListsActivities() {
        // Robolectric's package manager returns this ResolveInfo for the process-text intent, and
        // nonLocalizedLabel supplies the label that loadLabel returns.
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { name = "app.Translate"; packageName = "app" }
            nonLocalizedLabel = "Translate"
        }
        shadowOf(context.packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info)
        PluginRegistrant.registerWith(messenger, context)
        // The result maps each activity class name to its label.
        assertEquals(mapOf("app.Translate" to "Translate"), call("flutter/processtext", standard, "ProcessText.queryTextActions"))
        // Only ProcessText.queryTextActions is answered; any other method is not implemented.
        assertEquals(NOT_IMPLEMENTED, call("flutter/processtext", standard, "ProcessText.processTextAction"))
    }

    @Test
    fun keyboardStateComesFromFirstResponder() {
        val adapter = HandlerAdapter(0, PluginHandler(0))
        PluginHandler(KeyEventSource(), adapter)
        // The PluginHandler built just above must have set delegate, or the !! throws.
        val bridge = adapter.delegate!!
        Channel(messenger, "flutter/keyboard", standard, null).setHandler(PluginHandler(bridge))
        // Before any source is set, getKeyboardState answers an empty map.
        assertEquals(emptyMap<Any, Any>(), call("flutter/keyboard", standard, "getKeyboardState"))
        // The container holds an array of responders, and the first KeyResponder's pressed keys
        // become the answer.
        bridge.source = Container(arrayOf<Responder>(KeyResponder().apply { pressedKeys[4L] = 97L }))
        assertEquals(NOT_IMPLEMENTED, call("flutter/keyboard", standard, "other"))
        assertEquals(mapOf(4L to 97L), call("flutter/keyboard", standard, "getKeyboardState"))
        bridge.source = null
        // Clearing source afterwards still returns the earlier map, so state is kept once it has
        // been read.
        assertEquals(mapOf(4L to 97L), call("flutter/keyboard", standard, "getKeyboardState"))
    }

    @Test
    fun dispatchTurnsThrowsIntoErrorsAndAnswersBasicMessages() {
        Channel(messenger, "failing", json, null).setHandler(object : MethodCallHandler {
            override fun onMethodCall(call: PluginHandler, response: MethodResult) = throw IllegalArgumentException("boom")
        })
        // The handler's IllegalArgumentException becomes an error envelope with code "error" and
        // the exception message.
        val error = assertThrows(IllegalStateException::class.java) { call("failing", json, "anything") }
        assertEquals("error: boom", error.message)

        // A plain MessageHandler gets the decoded message and replies through Reply, encoded with
        // the channel's codec.
        Channel(messenger, "basic", json, null).setHandler(MessageHandler { message, reply ->
            reply.handleMessage("pong $message")
        })
        var answer: Any? = null
        // Sent with encodeMessage, not encodeMethodCall, since plain messages carry no call or
        // envelope.
        messenger.send("basic", json.encodeMessage("ping")) { answer = json.decodeMessage(it) }
        assertEquals("pong ping", answer)
    }

    @Test
    fun standardCodecRoundTripsAlignedAndLongValues() {
        // Covers each tag: 1L shl 40 needs int64, 2.5 forces 8-byte padding, 300 copies of é make
        // 600 UTF-8 bytes and a 254 size marker, and -1 checks sign bytes.
        val arguments = listOf(true, null, 7, 1L shl 40, 2.5, "é".repeat(300), mapOf("k" to listOf(-1)))
        val call = standard.decodeMethodCall(standard.encodeMethodCall("m", arguments)!!)
        assertEquals("m", call.primary)
        // Equal because 7 and -1 decode as Int, 1L shl 40 as Long, and the decoded HashMap equals
        // mapOf.
        assertEquals(arguments, call.secondary)
    }

    @Test
    fun buildTextEditingStateHasFiveFields() {
        // The expected map fixes the helper's five keys, and the -1 composing values pass through
        // unchanged.
        assertEquals(
            mapOf("text" to "ab", "selectionBase" to 1, "selectionExtent" to 2, "composingBase" to -1, "composingExtent" to -1),
            PluginHandler.buildTextEditingState("ab", 1, 2, -1, -1),
        )
    }

    companion object {
        /**
         * Must match the name PluginRegistrant registers the toast channel under.
         */
        const val TOAST = "PonnamKarthik/fluttertoast"
        const val PLATFORM = "flutter/platform"
        /**
         * A unique object that no decoded value can equal, so a null reply is told apart from a
         * null result.
         */
        val NOT_IMPLEMENTED = Any()
    }
}

/*
 * Dispatches one decoded method call by kind and reports future outcomes to the owner. Kind 14
 * parses the three system-chrome methods through PluginHandler helpers, hands the parsed value to
 * the owner's secondary when it is a Consumer, then replies success with null. Parse failures
 * raised as JSONException or NoSuchFieldException become error replies with code "error". Any
 * other kind forwards the call to the owner's secondary if it is a MethodCallHandler.
 */
package app.channel

import function.Consumer
import futures.FutureCallback
import messaging.MethodCallHandler
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import platform.MethodResult

/**
 * Kind 14 answers the flutter/platform system-UI calls, handing the parsed value to the Consumer
 * that the owner's secondary may hold. Other kinds pass the call on to the MethodCallHandler in
 * the owner's secondary. As a future callback it passes results on to the owner.
 */
class HandlerAdapter(
    @JvmField val kind: Int,
    @JvmField val owner: PluginHandler,
) : MethodCallHandler, FutureCallback {

    /**
     * Nothing here sets it; the test reads it after building a PluginHandler from a KeyEventSource
     * and this adapter.
     */
    @JvmField
    var delegate: HandlerBridge? = null

    override fun onMethodCall(call: PluginHandler, response: MethodResult) {
        when (this.kind) {
            14 -> {
                try {
                    val value: Any = when (call.primary as String) {
                        "SystemChrome.setEnabledSystemUIOverlays" ->
                            PluginHandler.parseSystemOverlays(owner, call.secondary as JSONArray)
                        "SystemChrome.setEnabledSystemUIMode" ->
                            PluginHandler.parseSystemUiMode(owner, call.secondary as String)
                        "SystemChrome.setSystemUIOverlayStyle" ->
                            PluginHandler.parseSystemUiStyle(owner, call.secondary as JSONObject)
                        else -> {
                            // Returns at once so an unknown method gets exactly one reply, the
                            // null not-implemented one.
                            response.notImplemented()
                            return
                        }
                    }
                    (owner.secondary as? Consumer)?.accept(value)
                    // Parsing throws before accept, so a failed call never reaches the consumer;
                    // with no Consumer attached the call still succeeds.
                    response.success(null)
                } catch (e: JSONException) {
                    response.error("error", e.message, null)
                } catch (e: NoSuchFieldException) {
                    response.error("error", e.message, null)
                }
            }
            else -> {
                val handler = owner.secondary as? MethodCallHandler
                if (handler == null) {
                    // A call with no handler attached is answered as not implemented, not as an
                    // error.
                    response.notImplemented()
                } else {
                    handler.onMethodCall(call, response)
                }
            }
        }
    }

    override fun onResult(result: Any?) {
        owner.onResult(result)
    }

    override fun onFailure(e: Throwable) {
        owner.onFailure(e)
    }
}

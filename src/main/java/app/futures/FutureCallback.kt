/*
 * Receives a result or a failure; HandlerAdapter forwards both to its owner.
 */
package futures

interface FutureCallback {
    fun onResult(result: Any?)

    fun onFailure(e: Throwable)
}

package tasks

import futures.FutureCallback

/** Delivers a failure naming the error code to the adapter on the thread that runs it. */
class ErrorTask(
    private val adapter: FutureCallback?,
    private val code: Int,
) : Runnable {
    override fun run() {
        // A null adapter drops the failure. With code 3 the message is "Failed with error code 3".
        adapter?.onFailure(Exception("Failed with error code $code"))
    }
}

package futures

/** Delivers a value to the adapter on the thread that runs it. */
class PostedRunnable(
    private val adapter: FutureCallback?,
    @JvmField val kind: Int,
    private val value: Any?,
) : Runnable {
    override fun run() {
        // A null adapter drops the value; kind is not read here.
        adapter?.onResult(value)
    }
}

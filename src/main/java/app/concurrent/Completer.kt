package concurrent

import java.util.concurrent.CompletableFuture

/** Completes its future; each call returns whether it was the one that completed it. */
class Completer(@JvmField val future: CompletableFuture<Any?>) {
    /**
     * False when the future was already completed, failed or cancelled.
     */
    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(e: Throwable): Boolean = future.completeExceptionally(e)
}

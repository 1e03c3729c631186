/*
 * A CompletableFuture subclass that adds nothing to its parent class.
 */
package concurrent

import java.util.concurrent.CompletableFuture

class SafeFuture : CompletableFuture<Any?>()

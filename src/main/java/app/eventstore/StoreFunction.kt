/*
 * A single-step operation that EventStore runs on a database or cursor.
 */
package eventstore

interface StoreFunction {
    fun apply(input: Any?): Any
}

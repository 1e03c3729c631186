/*
 * An immutable event record. Its Builder starts from an existing Event, lets metadata keys be
 * added or overwritten, and builds a new Event that shares every other field, including the same
 * payload array.
 */
package eventstore

class Event(
    @JvmField val transportName: String,
    @JvmField val eventMillis: Long,
    @JvmField val uptimeMillis: Long,
    @JvmField val encoding: String,
    @JvmField val payload: ByteArray,
    @JvmField val code: Int?,
    @JvmField val metadata: Map<String, String>,
) {
    fun toBuilder(): Builder = Builder(this)

    class Builder(private val event: Event) {
        // A copy of the source map, so added keys never change the original event.
        private val metadata = HashMap(event.metadata)

        fun addMetadata(key: String, value: String): Builder {
            metadata[key] = value
            return this
        }

        fun build(): Event =
            Event(event.transportName, event.eventMillis, event.uptimeMillis, event.encoding, event.payload, event.code, metadata)
    }
}

package app.channel

import android.database.Cursor
import eventstore.Event
import eventstore.EventStore
import eventstore.PersistedEvent
import eventstore.StoreFunction
import transport.TransportContext

/**
 * Kind 9 only holds its state (the queue of settings configurations). Kind 27 turns each row of
 * an events cursor into a PersistedEvent of the given transport context, added to target.
 */
class CompositeCallback(
    @JvmField val state: Any?,
    @JvmField val target: Any?,
    @JvmField val context: Any?,
    @JvmField val kind: Int,
) : StoreFunction {

    /**
     * Returns target itself, so rows are appended after whatever the list already held.
     */
    override fun apply(input: Any?): Any {
        val cursor = input as Cursor
        val events = this.target as MutableList<Any?>
        while (cursor.moveToNext()) {
            // Columns are read by position: 0 _id, 1 transport_name, 2 timestamp_ms, 3 uptime_ms,
            // 4 payload_encoding, 5 payload, 6 code. The query must select them in this order.
            val event = Event(
                cursor.getString(1),
                cursor.getLong(2),
                cursor.getLong(3),
                cursor.getString(4) ?: EventStore.DEFAULT_ENCODING,
                cursor.getBlob(5),
                if (cursor.isNull(6)) null else cursor.getInt(6),
                emptyMap(),
            )
            events.add(PersistedEvent(cursor.getLong(0), this.context as TransportContext?, event))
        }
        return events
    }
}

/*
 * Fills and returns the caller's own map from a cursor, leaving cursor closing to the caller, as
 * EventStore.tryWithCursor does.
 */
package collect

import android.database.Cursor
import eventstore.Metadata
import eventstore.StoreFunction

/** Groups event_metadata rows (event_id, name, value) into map[event_id] = Set<Metadata>. */
class MetadataCollector(private val map: HashMap<Any?, Any?>) : StoreFunction {
    override fun apply(input: Any?): Any {
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            // Metadata defines no equals, so duplicate rows stay separate set entries.
            val set = map.getOrPut(cursor.getLong(0)) { HashSet<Metadata>() } as HashSet<Metadata>
            set.add(Metadata(cursor.getString(1), cursor.getString(2)))
        }
        return map
    }
}

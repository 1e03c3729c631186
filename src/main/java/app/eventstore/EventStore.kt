/*
 * A SQLite helper over events.db, version 1, with three tables: transport_contexts, events
 * pointing at a context through context_id, and event_metadata pointing at an event through
 * event_id. Work is passed in as StoreFunction objects: inTransaction runs one against the
 * writable database inside a transaction, and tryWithCursor runs one over a cursor and closes it
 * afterwards.
 */
package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import transport.TransportContext

/** The event store: transport contexts, their events and each event's metadata. */
class EventStore(
    context: Context?,
    @JvmField val config: Config,
) : SQLiteOpenHelper(context, "events.db", null, 1) {

    class Config(@JvmField val loadBatchSize: Int)

    companion object {
        /**
         * CompositeCallback uses this when a row's payload_encoding is null.
         */
        const val DEFAULT_ENCODING = "proto"

        /** The id of the stored transport context, or null when there is none. */
        @JvmStatic
        fun getTransportContextId(db: SQLiteDatabase, context: TransportContext?): Long? {
            // A null context matches no row and needs no query.
            if (context == null) {
                return null
            }
            // Priority is bound as text; the INTEGER column's affinity makes SQLite compare it as
            // a number. When several rows match, only the first is used, and use closes the cursor
            // even on the early return.
            db.rawQuery(
                "SELECT _id FROM transport_contexts WHERE backend_name = ? AND priority = ?",
                arrayOf(context.backendName, context.priority.toString()),
            ).use { cursor ->
                return if (cursor.moveToFirst()) cursor.getLong(0) else null
            }
        }

        @JvmStatic
        fun tryWithCursor(cursor: Cursor, fn: StoreFunction): Any {
            // The finally closes the cursor even when fn throws, so fn must not keep the cursor
            // beyond apply.
            try {
                return fn.apply(cursor)
            } finally {
                cursor.close()
            }
        }
    }

    /**
     * Runs only when the database file is first created; events.inline defaults to 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL)"
        )
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL, " +
                "transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, uptime_ms INTEGER NOT NULL, " +
                "payload_encoding TEXT, payload BLOB NOT NULL, code INTEGER, inline BOOLEAN NOT NULL DEFAULT 1)"
        )
        db.execSQL(
            "CREATE TABLE event_metadata (_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, value TEXT NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun inTransaction(fn: StoreFunction): Any {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = fn.apply(db)
            // Without this, endTransaction rolls back, so a throwing fn leaves no partial writes.
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }
}

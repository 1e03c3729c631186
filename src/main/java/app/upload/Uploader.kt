/*
 * Keeps a reference to the EventStore passed at construction.
 */
package upload

import eventstore.EventStore

class Uploader(@JvmField val eventStore: EventStore)

/*
 * An Event paired with its row id and optional transport context.
 */
package eventstore

import transport.TransportContext

class PersistedEvent(
    @JvmField val id: Long,
    @JvmField val transportContext: TransportContext?,
    @JvmField val event: Event,
)

/*
 * Backend name and priority; EventStore looks up stored contexts by both.
 */
package transport

class TransportContext(@JvmField val backendName: String, @JvmField val priority: Int)

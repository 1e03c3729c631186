/*
 * One name-value pair of an event, compared by identity.
 */
package eventstore

class Metadata(@JvmField val key: String, @JvmField val value: String)

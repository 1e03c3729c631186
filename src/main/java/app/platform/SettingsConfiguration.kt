/*
 * Holds one integer generation value set when it is built.
 */
package platform

class SettingsConfiguration(@JvmField val generation: Int)

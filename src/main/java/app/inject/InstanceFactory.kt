/*
 * Holds one nullable instance exactly as given at construction time.
 */
package inject

class InstanceFactory(@JvmField val instance: Any?)

/*
 * Holds a key class, plus a data class compared by both classes.
 */
package registry

class PrimitiveConstructor(@JvmField val keyClass: Class<*>)

data class PrimitiveConstructorIndex(val keyClass: Class<*>, val primitiveClass: Class<*>)

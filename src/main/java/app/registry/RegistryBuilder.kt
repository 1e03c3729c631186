/*
 * Two mutable maps, constructors and wrappers, that callers fill and read.
 */
package registry

class RegistryBuilder {
    @JvmField
    val primitiveConstructors = HashMap<Any?, Any?>()

    @JvmField
    val primitiveWrappers = HashMap<Any?, Any?>()
}

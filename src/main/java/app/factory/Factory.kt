/*
 * Contract for objects that produce a non-null value from get.
 */
package factory

interface Factory {
    fun get(): Any
}

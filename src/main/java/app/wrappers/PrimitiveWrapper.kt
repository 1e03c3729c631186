/*
 * Exposes, read-only, the input primitive class given at construction.
 */
package wrappers

class PrimitiveWrapper(private val inputPrimitiveClass: Class<*>) {
    fun getInputPrimitiveClass(): Class<*> = inputPrimitiveClass
}

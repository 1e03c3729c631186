/*
 * Pairs an integer code with an optional value, both fixed at construction.
 */
package results

class Outcome(@JvmField val code: Int, @JvmField val value: Any?)

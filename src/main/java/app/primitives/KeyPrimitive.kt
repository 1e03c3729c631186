/*
 * A class with no members; instances carry no state or behavior.
 */
package primitives

class KeyPrimitive

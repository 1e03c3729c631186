/*
 * A class with no members; it carries no state or behavior.
 */
package bridge

class SharedBridge

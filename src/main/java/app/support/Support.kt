/*
 * A memberless marker interface and a memberless Source class.
 */
package support

interface Component

class Source

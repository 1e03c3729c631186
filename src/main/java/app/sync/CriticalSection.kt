/*
 * A single operation, loadEvents, whose result type is left as Any?.
 */
package sync

interface CriticalSection {
    fun loadEvents(): Any?
}

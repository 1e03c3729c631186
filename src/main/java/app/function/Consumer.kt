/*
 * Receives one nullable value; HandlerAdapter feeds it parsed system-UI settings.
 */
package function

fun interface Consumer {
    fun accept(value: Any?)
}

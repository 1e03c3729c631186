/*
 * Holds a reader proxy plus a lock and counter that callers manage.
 */
package app.channel

class ImageQueue(@JvmField val reader: ImageReaderProxy) {
    @JvmField
    val lock = Any()

    @JvmField
    var acquiredCount = 0
}

/*
 * Exposes only the wrapped ImageReader's maximum image count to callers.
 */
package app.channel

import android.media.ImageReader

class ImageReaderProxy(private val imageReader: ImageReader) {
    fun maxImages(): Int = imageReader.maxImages
}

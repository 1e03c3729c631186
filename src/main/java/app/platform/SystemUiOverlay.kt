/*
 * Maps the top and bottom overlay wire names; other names, such as SystemUiOverlay.side, give
 * null.
 */
package platform

enum class SystemUiOverlay(private val encodedName: String) {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

    companion object {
        @JvmStatic
        fun fromValue(encodedName: String): SystemUiOverlay? = entries.firstOrNull { it.encodedName == encodedName }
    }
}

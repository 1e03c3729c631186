/*
 * Maps the four system-UI mode wire names to values; fromValue returns null for any other name,
 * such as SystemUiMode.unknown.
 */
package platform

enum class SystemUiMode(private val encodedName: String) {
    LEAN_BACK("SystemUiMode.leanBack"),
    IMMERSIVE("SystemUiMode.immersive"),
    IMMERSIVE_STICKY("SystemUiMode.immersiveSticky"),
    EDGE_TO_EDGE("SystemUiMode.edgeToEdge");

    companion object {
        @JvmStatic
        fun fromValue(encodedName: String): SystemUiMode? = entries.firstOrNull { it.encodedName == encodedName }
    }
}

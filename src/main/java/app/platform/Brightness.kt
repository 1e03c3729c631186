/*
 * Maps the wire names for light and dark to values; unknown names give null.
 */
package platform

enum class Brightness(private val encodedName: String) {
    LIGHT("Brightness.light"),
    DARK("Brightness.dark");

    companion object {
        @JvmStatic
        fun fromValue(encodedName: String): Brightness? = entries.firstOrNull { it.encodedName == encodedName }
    }
}

/*
 * Holds application info whose mutable assets directory defaults to flutter_assets.
 */
package loader

class AssetLoader {
    @JvmField
    val applicationInfo = ApplicationInfo()

    class ApplicationInfo {
        @JvmField
        var assetsDir: String = "flutter_assets"
    }
}

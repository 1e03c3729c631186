// Stand-ins for the camera library's internal classes, which cannot be had here: a session config,
// a use-case config, one use case's attach state and the builder that collects session configs.
package androidx.camera.core.impl

class a0_2

class i0_2

class g0_2(@JvmField val a: a0_2, @JvmField val b: i0_2) {
    @JvmField
    var c = false

    @JvmField
    var d = false
}

class Z_2 {
    @JvmField
    val sessionConfigs = ArrayList<a0_2>()

    fun a(config: a0_2) {
        sessionConfigs.add(config)
    }
}

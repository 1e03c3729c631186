// Stand-ins for internal classes of the camera library, whose attach state cannot be made from outside
// it: a session config with the builder that collects them, a use-case config and one use case's attach state.
package androidx.camera.core.impl

class SessionConfig {
    class ValidatingBuilder {
        @JvmField
        val sessionConfigs = ArrayList<SessionConfig>()

        fun add(config: SessionConfig) {
            sessionConfigs.add(config)
        }
    }
}

class UseCaseConfig

class UseCaseAttachInfo(@JvmField val sessionConfig: SessionConfig, @JvmField val useCaseConfig: UseCaseConfig) {
    @JvmField
    var attached = false

    @JvmField
    var active = false
}

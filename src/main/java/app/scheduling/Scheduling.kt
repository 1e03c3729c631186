/*
 * A config that ConfigProvider returns unchanged, and a holder of a nullable context and config.
 */
package scheduling

import android.content.Context

class SchedulerConfig

class ConfigProvider(private val config: SchedulerConfig) {
    fun get(): SchedulerConfig = config
}

class ContextScheduler(@JvmField val context: Context?, @JvmField val config: SchedulerConfig?)

package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

/**
 * Tells whether Gradle ran its configuration phase in this build, rather than reusing a cached one.
 */
interface GradlePhaseInfo {
    fun onConfigurationPhaseRan()

    fun didConfigurationPhaseRan(): Boolean
}

class DefaultGradlePhaseInfo : GradlePhaseInfo {
    @Volatile
    private var configurationPhaseRan = false

    override fun onConfigurationPhaseRan() {
        configurationPhaseRan = true
    }

    override fun didConfigurationPhaseRan(): Boolean = configurationPhaseRan
}

package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Task
import org.gradle.api.provider.Provider

/**
 * Wraps a [Provider] of a [BuildReporter] instance when it is not possible to create one directly.
 */
class ProvidedBuildReporter(val delegate: Provider<out BuildReporter>) : BuildReporter {
    override fun configureTask(task: Task) = super.configureTask(task)

    override fun onException(exception: Exception) {
        // Only onException passes the delegate through the configuration-time helper before
        // reading it. The other calls read it directly and resolve the service lazily.
        GradleCompatibilityHelper.forUseAtConfigurationTime(
            delegate
        ).get().onException(exception)
    }

    override fun reportStaticData(staticData: BuildStaticData) = delegate.get().reportStaticData(staticData)

    override fun reportDynamicData(metadataRequestId: String) = delegate.get().reportDynamicData(metadataRequestId)
}

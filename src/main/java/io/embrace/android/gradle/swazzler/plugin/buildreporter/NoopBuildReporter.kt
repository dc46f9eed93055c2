/*
 * Implements BuildReporter by ignoring every call, so tasks stay unconfigured and no data or
 * exception is reported.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

class NoopBuildReporter : BuildReporter {
    override fun configureTask(task: Task) = Unit

    override fun reportStaticData(staticData: BuildStaticData) = Unit

    override fun reportDynamicData(metadataRequestId: String) = Unit

    override fun onException(exception: Exception) = Unit
}

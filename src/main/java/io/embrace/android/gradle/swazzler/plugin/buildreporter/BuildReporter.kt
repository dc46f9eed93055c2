package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task

/**
 * Reports data collected about the build.
 * It's the responsibility of the [BuildReporter] implementations'
 * consumer to 'configure' their [Task] class, in order to be reported
 */
interface BuildReporter {
    /**
     * Used to report the data collected about the build such as [BuildStaticData]
     */
    fun reportStaticData(staticData: BuildStaticData)

    /**
     * Used to report the [BuildCheckpoints]
     */
    fun reportDynamicData(metadataRequestId: String)

    /**
     * Used to report any exception that failed the Embrace Gradle data extraction pipeline
     */
    fun onException(exception: Exception)

    /**
     * Configures the given [Task] so that it can be reported. Does nothing by default.
     */
    fun configureTask(task: Task) {}
}

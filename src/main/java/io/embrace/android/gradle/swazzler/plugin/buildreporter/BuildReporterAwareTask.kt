package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Implementors hold a property that will be used later to report Gradle task metadata.
 */
interface BuildReporterAwareTask : Task {

    /**
     * This holds a [BuildReporter], wrapped in a [Property].
     */
    @get:Internal
    val buildReporter: Property<BuildReporter>
}

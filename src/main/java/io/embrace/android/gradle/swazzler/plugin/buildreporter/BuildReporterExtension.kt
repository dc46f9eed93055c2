package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Represents the reporter's api for implementers in order to provide their own build reporter
 */
open class BuildReporterExtension(objectFactory: ObjectFactory) {
    /**
     * This has no value until set, because no convention is given.
     */
    val buildReporter: Property<ProvidedBuildReporter> = objectFactory.property(ProvidedBuildReporter::class.java)
}

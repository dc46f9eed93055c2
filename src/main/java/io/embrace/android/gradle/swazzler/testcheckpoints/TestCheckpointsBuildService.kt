package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService

/**
 * Shared checkpoints of one build: written to the root project's test_checkpoints.txt when enabled,
 * discarded otherwise.
 */
abstract class TestCheckpointsBuildService : BuildService<TestCheckpointsBuildServiceParams>, SwazzlerTestCheckPoints {

    private val delegate: SwazzlerTestCheckPoints by lazy {
        if (parameters.isTestCheckpointsEnabled.getOrElse(false)) {
            DefaultTestCheckpoints(parameters.rootProjectDir.get())
        } else {
            NoOpTestCheckpoints()
        }
    }

    @Synchronized
    override fun setProperty(key: String, value: String) = delegate.setProperty(key, value)

    @Synchronized
    override fun addPropertyItem(key: String, value: String) = delegate.addPropertyItem(key, value)
}

/**
 * Hands the build's checkpoints to the plugin's parts.
 */
open class TestCheckpointsExtension(objectFactory: ObjectFactory) {
    val testCheckpoints: Property<SwazzlerTestCheckPoints> = objectFactory.property(SwazzlerTestCheckPoints::class.java)
}

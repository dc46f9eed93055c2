package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Allows the task to have property to set the test checkpoints.
 */
interface TestCheckpointsAwareTask : Task {
    @get:Internal
    val testCheckpoints: Property<SwazzlerTestCheckPoints>
}

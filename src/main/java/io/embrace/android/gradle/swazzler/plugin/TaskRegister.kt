/*
 * Builds a task name from a base name plus the capitalized variant name and registers the task
 * lazily with Gradle. The configuring lambda runs only when Gradle realizes the task, so the
 * "configured" checkpoint fires later than the "registered" one, or never if nothing needs the
 * task.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

internal fun <T : GradleTask> Project.registerTask(
    name: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    configurationAction: Action<T>? = null
): TaskProvider<T> {
    // For name "upload" and variant "release" this yields "uploadRelease".
    val fullName = name + variant.name.capitalize()
    this.logger.info("Registering task=$fullName")

    // Throws IllegalStateException before any task is registered if the checkpoints extension is
    // absent from the project.
    val testCheckpoints =
        checkNotNull(extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()

    val register: TaskProvider<T> = tasks.register(
        fullName,
        taskClass,
        { task ->
            this.logger.info("Task=$fullName has been realized.")
            // Task setup happens first, so the checkpoint below records a task that has already
            // been initialized.
            task.init(AndroidCompactedVariantData.from(variant), sentryVariantData, configurationAction)
            testCheckpoints.configured(fullName)
            this.logger.debug("Task=$fullName configured.")
        }
    )
    if (register != null) {
        testCheckpoints.registered(fullName)
        logger.debug("Task=$fullName registered.")
    }

    return register
}

/*
 * Looks up an already registered task named "ndkUploadTask" followed by the capitalized variant
 * name, and returns its provider or null when the project has no such task. For example, variant
 * "release" is looked up as "ndkUploadTaskRelease".
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

class Il2CppTaskFetcher(
    val project: Project,
    val logger: Logger<Il2CppUploadTaskRegistration>
) {
    fun fetchTask(variant: ApplicationVariant): TaskProvider<Task>? {
        val variantNameCapitalized = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$variantNameCapitalized")
        val taskName = "ndkUploadTask${variant.name.capitalize()}"
        // A null result means no task of that name exists, and the caller gets null rather than an
        // exception.
        val taskProvider = project.tryGetTaskProvider(taskName)
        if (taskProvider == null) {
            project.logger.info("No IL2CPP native task was found")
            return null
        } else {
            project.logger.info("$taskProvider was found")
            return taskProvider
        }
    }
}

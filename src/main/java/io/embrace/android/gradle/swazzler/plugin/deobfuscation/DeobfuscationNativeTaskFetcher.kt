package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

internal class DeobfuscationNativeTaskFetcher(
    val project: Project,
    val logger: Logger<DeobfuscationArtifactUploadTaskRegistration>
) {

    fun fetchNativeTask(variant: ApplicationVariant): TaskProvider<Task>? {
        // Task names embed the variant name capitalised, e.g. variant "release" gives
        // "minifyReleaseWithR8".
        val capitalizeVariantName = StringUtils.capitalize(variant.name)
        logger.debug("Will search for native obfuscation task for variant=$capitalizeVariantName")

        // List order sets priority: DexGuard names win over ProGuard, and ProGuard over R8,
        // because firstOrNull stops at the first registered name.
        val mappingFileProviderTaskName = listOf(
            "dexguardApk$capitalizeVariantName",
            "dexguardAab$capitalizeVariantName",
            "transformClassesAndResourcesWithProguardFor$capitalizeVariantName",
            "minify${capitalizeVariantName}WithProguard",
            "transformClassesAndResourcesWithR8For$capitalizeVariantName",
            "minify${capitalizeVariantName}WithR8"
        ).firstOrNull { taskName ->
            val nativeTask = project.tryGetTaskProvider(taskName)
            isTaskRegistered(nativeTask)
        }

        if (mappingFileProviderTaskName == null) {
            project.logger.info("No native obfuscation task was found")
            return null
        }

        project.logger.info("$mappingFileProviderTaskName was found")
        // The lambda keeps only the name, so the provider is looked up again here.
        return project.tryGetTaskProvider(mappingFileProviderTaskName)
    }
}

/*
 * Wires the resource injection task into each Android application variant. For each variant,
 * execute registers the task and copies values from the Embrace extension's entry for that variant
 * name into the task properties. It then adds the task's output directory to the variant's
 * generated resource folders.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Registers [ResourceInjectionTask] in a Gradle build pipeline.
 */
internal class ResourcesInjectionRegistration(
    private val project: Project
) : Action<ApplicationVariant> {

    private val logger = Logger.newLogger(ResourcesInjectionRegistration::class.java)

    /**
     * Construction fails with IllegalStateException if the Embrace extension has not yet been
     * added to the project, so the extension must be registered before this action is created.
     */
    private val embraceExtensionInternal = checkNotNull(
        project.extensions.findByType(EmbraceExtensionInternal::class.java)
    )

    override fun execute(variant: ApplicationVariant) {
        val resourceInjectionTaskProvider = project.registerTask(
            ResourceInjectionTask.NAME,
            ResourceInjectionTask::class.java,
            variant,
            embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData,
            Action<ResourceInjectionTask> { task ->
                val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)

                task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
                task.appId.set(variantExtension.appId)
                task.flavorName.set(variantExtension.flavorName)
                task.sdkConfig.set(variantExtension.sdkConfig)
                task.buildTypeName.set(variantExtension.buildTypeName)
                task.buildId.set(variantExtension.buildId)
                task.generatedEmbraceResourcesDirectory.set(
                    variantExtension.embraceBuildGeneratedResourcesPath
                )
            }
        )

        // The folder is taken from the task provider with flatMap rather than from a fixed path,
        // which keeps the task dependency, so Gradle runs the injection task before any work that
        // reads this folder.
        variant.registerGeneratedResFolders(
            project.files(
                resourceInjectionTaskProvider.flatMap {
                    it.generatedEmbraceResourcesDirectory
                }
            )
        )

        logger.info(
            "Successfully registered Gradle task: {name=${resourceInjectionTaskProvider.name}, variant=${variant.name}}."
        )
    }
}

/*
 * Hooks a React Native sourcemap generator task into the build of each Android application
 * variant. When execute runs for a variant, it returns early if a generator for that variant is
 * already registered. Otherwise it watches every task until it finds copy<Variant>BundledJs and
 * gives that task a lazy dependency. Only when Gradle resolves that dependency does the Callable
 * check the disable flag and whether a package<Variant> task exists, and only then is the
 * generator registered. Its inputs come from the per-variant Embrace extension data, and its file
 * paths come from RnSourcemapPathFinder, with missing input files filtered out.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.util.concurrent.Callable
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Key read from the project's extra properties; its value is passed to RnSourcemapPathFinder only
 * when it is a Map.
 */
private const val REACT_PROPERTY = "react"
/**
 * Task name prefix; isTaskRegistered and registerTask receive it together with the variant, so
 * each variant gets its own generator.
 */
private const val SOURCEMAP_GENERATOR_NAME = "embraceRNSourcemapGeneratorFor"

/**
 * Registers the EmbraceRnSourcemapGeneratorTask for a variant and makes the variant's
 * copy[Variant]BundledJs task depend on it, unless the React Native bundle retriever is
 * disabled in the Embrace config.
 */
internal class EmbraceRnSourcemapGeneratorTaskRegistration(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) : Action<ApplicationVariant> {

    private val logger: Logger<EmbraceRnSourcemapGeneratorTaskRegistration> =
        Logger.newLogger(EmbraceRnSourcemapGeneratorTaskRegistration::class.java)

    override fun execute(variant: ApplicationVariant) {
        logger.debug("About to register ReactNativeBundleRetrieverTask")

        // Returning early keeps this action from adding a second generator and a second dependency
        // hook for a variant that already has one.
        if (isTaskRegistered(project, SOURCEMAP_GENERATOR_NAME, variant.name)) {
            logger.debug(
                "Embrace React Native sourcemap generator task found for variant " +
                    "${variant.name} in the task graph. Skipping task registration."
            )
            return
        }
        logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it")

        // The name of the task of interest depends on the variant name:
        //      copy[capitalized variant name]BundledJs
        val wantedTaskName = "copy" + StringUtils.capitalize(variant.name) + "BundledJs"
        logger.debug(
            "Attempting to configure EmbraceRNSourcemapGeneratorTask. Will iterate over all configured tasks in " +
                "order to find task=$wantedTaskName"
        )
        // configureEach also applies to tasks added after this call, so the copy task is found
        // even if it is registered later in configuration.
        project.tasks.configureEach { task ->
            logger.debug("ConfigureEach for task=${task.name}")
            // For a variant named "release", this matches "copyReleaseBundledJs"; every other task
            // passes through untouched.
            if (task.name == wantedTaskName) {
                configureCopyBundledJsTask(task, variant)
            }
        }
    }

    /**
     * The copy task depends on the Callable itself, so nothing below runs until Gradle resolves
     * that task's dependencies.
     */
    private fun configureCopyBundledJsTask(task: Task, variant: ApplicationVariant) {
        logger.debug("This task is the one we were looking for. Will attempt to add depends on.")

        // we use a callable here to avoid parsing until necessary
        task.dependsOn(
            Callable<Any> {
                // The flag is read at resolution time rather than registration time, so a value
                // set anywhere in the build script is honoured; an empty list adds no dependency.
                if (swazzlerExtension.disableRNBundleRetriever.get()) {
                    logger.info(
                        "React Native bundle retriever task is disabled by Embrace config for variant " +
                            "${variant.name}."
                    )
                    return@Callable emptyList<Any>()
                }
                logger.info(
                    "React Native bundle retriever task is enabled for variant " +
                        "${variant.name}."
                )

                logger.debug(
                    "Our Callable object has been called. We will try to build the task we want " +
                        "to depend on."
                )

                // For "release" this gives "packageRelease"; the generator is registered only if
                // that task exists.
                val packageTaskName = "package" + StringUtils.capitalize(variant.name)
                logger.debug("Will try to get task provider for task=$packageTaskName")
                val packageAssetsTaskProvider = tryGetTaskProvider(project, packageTaskName)
                return@Callable if (packageAssetsTaskProvider != null) {
                    logger.debug("TaskProvider for task=$packageTaskName successfully found")
                    val rnSourcemapGeneratorTaskProvider = createRnSourcemapGeneratorTaskProvider(variant)
                    logger.info("Successfully registered Gradle task: $SOURCEMAP_GENERATOR_NAME")
                    logger.debug(
                        "Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of " +
                            "task=${task.name}"
                    )
                    // Returning the TaskProvider makes the generator a dependency of the copy
                    // task, so it runs first.
                    rnSourcemapGeneratorTaskProvider
                } else {
                    logger.debug("TaskProvider for task=$packageTaskName was not found")
                    // With no package task, the copy task keeps its own dependencies and no
                    // generator is registered.
                    emptyList<Any>()
                }
            }
        )
    }

    /**
     * Registers the generator and configures its inputs; it is called only from the dependency
     * Callable, after the package task lookup succeeds.
     */
    private fun createRnSourcemapGeneratorTaskProvider(
        variant: ApplicationVariant
    ): TaskProvider<EmbraceRnSourcemapGeneratorTask> {
        return registerTask(
            project,
            SOURCEMAP_GENERATOR_NAME,
            EmbraceRnSourcemapGeneratorTask::class.java,
            variant,
            embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
        ) { rnTask ->

            rnTask.apiToken.set(embraceExtensionInternal.apiToken)
            // The app and build ids come from the same per-variant entry that supplies the sentry
            // data passed to registerTask.
            embraceExtensionInternal.variants.getByName(variant.name).let {
                rnTask.appId.set(it.appId)
                rnTask.buildId.set(it.buildId)
            }

            // the "react" extra property, if it is set and a map
            val reactExtension = project.extensions.extraProperties.properties[REACT_PROPERTY].let { reactProperty ->
                @Suppress("UNCHECKED_CAST")
                reactProperty as? Map<String, Any>
            }
            // reactExtension is null when the "react" extra property is unset or holds anything
            // other than a Map.
            val pathFinder = RnSourcemapPathFinder(reactExtension)

            // The bundle path is resolved against the project directory, not the build directory,
            // and is left unset when the file is missing.
            rnTask.bundleFileProperty.set(
                project.layout.projectDirectory
                    .file(pathFinder.getBundleFile(variant.name, project.tasks, project.providers))
                    .mapProviderIfFileExists()
            )

            // prefer the Embrace sourcemap, fall back to the React Native one
            rnTask.sourceMapInputFileProperty.set(
                project.layout.buildDirectory.file(pathFinder.getEmbraceSourcemapFile())
                    .mapProviderIfFileExists()
                    .orElse(
                        project.layout.buildDirectory.file(pathFinder.getReactNativeSourcemapFile(variant.dirName))
                            .mapProviderIfFileExists()
                    )
            )
            // Unlike the other file inputs, this path skips the existence filter, so it is set
            // even before the file exists.
            rnTask.sourceMapJsonFileProperty.set(
                project.layout.buildDirectory
                    .file(pathFinder.getSourceMapJson(AndroidCompactedVariantData.from(variant)))
            )
        }
    }

    /**
     * The mapper returns the file only if it exists on disk and null otherwise; the orElse chain
     * for the sourcemap input relies on this to fall back to the React Native sourcemap when the
     * Embrace one is missing. The check runs when the provider is queried, not when it is created.
     */
    private fun Provider<RegularFile>.mapProviderIfFileExists(): Provider<RegularFile> {
        return GradleCompatibilityHelper.map(this, project.providers) { file ->
            when {
                file.asFile.exists() -> file
                else -> null
            }
        }
    }
}

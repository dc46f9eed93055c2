/*
 * Registers a symbol-upload task for each Android application variant, fills its inputs from the
 * internal Embrace extension, and orders it after the variant's native-build or library-merge
 * tasks. Gradle calls execute once per variant. Each call skips variants that already have the
 * task, registers it with a configuration lambda, adds its generated resources directory to the
 * variant's generated res folders, and then configures onlyIf, ndkType and a lazy mustRunAfter
 * list. The sentry logger, build reporter and internal extension are looked up when the object is
 * constructed, so those extensions must already exist on the project. A failure during
 * registration is logged, reported and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.buildreporter.ProvidedBuildReporter
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.GradleUtils
import io.embrace.android.gradle.swazzler.util.ProjectType

import java.util.concurrent.Callable
import java.util.function.BiFunction
import java.util.function.Supplier

import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Used as an Action over application variants. The shared NativeArchitectureFilesManager supplies
 * the per-variant architecture files and reports whether a custom symbols directory is set.
 */
internal class NdkUploadTaskRegistration(
    val project: Project,
    private val testCheckpoints: SwazzlerTestCheckPoints,
    val nativeArchitectureFilesManager: NativeArchitectureFilesManager
) : Action<ApplicationVariant> {
    val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)
    /**
     * Resolved eagerly with get() at construction. getByType throws if the extension has not been
     * added to the project yet.
     */
    private val sentryLogger: SentryLogger =
        project.extensions.getByType(SentryLoggerExtension::class.java).sentryLogger.get()
    private val buildReporter: ProvidedBuildReporter =
        project.extensions.getByType(BuildReporterExtension::class.java).buildReporter.get()
    val embraceExtensionInternal: EmbraceExtensionInternal =
        project.extensions.getByType(EmbraceExtensionInternal::class.java)

    override fun execute(variant: ApplicationVariant) {
        // Local to this call: the lazy lambdas below run after later variants' execute calls.
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        logger.debug("Starting to execute NdkUploadTaskRegistration for variant=${variantExtension.name}")
        logger.debug("Ndk has been detected.")

        // Check if ndkUploadTask is already defined
        if (isTaskRegistered(project, "ndkUploadTask", variantExtension.name)) {
            logger.debug(
                "NDK symbols upload task found for variant ${variantExtension.name} in the task graph. " +
                    "Skipping task registration."
            )
            // Returning early leaves the existing task as it is, and the generated res folder is
            // not registered a second time for this variant.
            return
        }
        try {
            // The lambda sets the task's inputs from extension providers and from the variant
            // extension looked up by name. Most inputs are passed as providers, so their values
            // are read only when the task needs them.
            val ndkUploadTaskProvider = registerTask(
                project,
                "ndkUploadTask",
                NdkUploadTask::class.java,
                variant,
                embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData, { task ->
                    task.apiToken.set(embraceExtensionInternal.apiToken)
                    embraceExtensionInternal.variants.getByName(variant.name).apply {
                        task.appId.set(appId)
                        task.generatedEmbraceResourcesDirectory.set(
                            this.embraceBuildGeneratedResourcesPath.map { it }
                        )
                    }
                    task.urlSymbolUpload.set(embraceExtensionInternal.symbolStoreHostUrl)
                    task.unitySymbolsDir.set(embraceExtensionInternal.unitySymbolsDir)
                    task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
                    // Mapping output example: flavor "free" and build type "release" give
                    // build/outputs/embrace/native/mapping/free/release. With no flavor the path
                    // ends in mapping/release.
                    task.deobfuscatedFilesDirPath.set(project.layout.buildDirectory.dir(getMappingFileFolder(variantExtension).map { "outputs/embrace/native/mapping/$it" }))

                    // Architecture files are computed for this specific variant and handed to the
                    // task inside the configuration lambda.
                    task.setArchitectureFilesForNative(nativeArchitectureFilesManager.getNativeArchitectureFiles(variant))
                }
            )
            logger.debug("Depends on successfully added")
            // The folder collection is built from a provider derived from the task provider. The
            // directory path is therefore resolved only when the collection is read, not at
            // registration time.
            variant.registerGeneratedResFolders(
                project.objects.fileCollection().from(
                    ndkUploadTaskProvider.flatMap { it.generatedEmbraceResourcesDirectory }
                )
            )
            // Captured so the ndkType mapping below can check for the externalNativeBuild task
            // without going back through project.
            val tasks = project.tasks
            logger.debug("Will attempt to configure task=${ndkUploadTaskProvider.name}")
            ndkUploadTaskProvider.configure { ndkUploadTask ->

                logger.debug("Starting to configure NdkUploadTask")
                // Checked when the task is about to run. If ndkEnabled has no value it counts as
                // false, and the task is skipped.
                ndkUploadTask.onlyIf { embraceExtensionInternal.ndkEnabled.getOrElse(false) }
                // Derived lazily from projectType. UNITY maps to UNITY. NATIVE maps to NATIVE only
                // when a custom symbols directory is set or this variant has a registered
                // externalNativeBuild task; otherwise it maps to UNDEFINED. Any other project type
                // also maps to UNDEFINED.
                ndkUploadTask.ndkType.set(
                    embraceExtensionInternal.projectType.map {
                        when (it) {
                            ProjectType.UNITY -> {
                                NdkUploadTask.NdkType.UNITY
                            }
                            ProjectType.NATIVE -> {
                                if (
                                    nativeArchitectureFilesManager.isCustomSymbolsDirectorySet() ||
                                    isTaskRegistered(tasks, "externalNativeBuild", variantExtension.name)
                                ) {
                                    NdkUploadTask.NdkType.NATIVE
                                } else {
                                    NdkUploadTask.NdkType.UNDEFINED
                                }
                            }
                            else -> {
                                logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                                NdkUploadTask.NdkType.UNDEFINED
                            }
                        }
                    }
                )
                // The Callable is evaluated when Gradle resolves task ordering, so tasks
                // registered after this point are still found. mustRunAfter only orders tasks that
                // are already in the graph; it does not pull them into the build.
                ndkUploadTask.mustRunAfter(
                    Callable {
                        val ndkUploadTaskDependencies = mutableListOf<TaskProvider<Task>>()

                        // When NDK is disabled, the empty list adds no ordering constraints.
                        if (!embraceExtensionInternal.ndkEnabled.get()) {
                            return@Callable ndkUploadTaskDependencies
                        }
                        val projectType = embraceExtensionInternal.projectType.get()
                        if (projectType == null) {
                            logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                            return@Callable ndkUploadTaskDependencies
                        } else {
                            when (projectType) {
                                ProjectType.UNITY -> {
                                    logger.debug("Configuring ndk for unity")
                                    // Example: variant "freeRelease" yields
                                    // "mergeFreeReleaseJniLibFolders" after capitalize().
                                    val jniLibsTaskName = "merge${variantExtension.name.capitalize()}JniLibFolders"
                                    val mergeJniLibsTaskProvider = tryGetTaskProvider(project, jniLibsTaskName)

                                    if (mergeJniLibsTaskProvider != null) {
                                        logger.debug("task=$jniLibsTaskName successfully found")
                                    } else {
                                        logger.debug("task=$jniLibsTaskName not found")
                                    }

                                    val mergeNativeLibsForTransformName =
                                        "transformNativeLibsWithMergeJniLibsFor${variantExtension.name.capitalize()}"
                                    val mergeNativeLibsForTransformTaskProvider = tryGetTaskProvider(
                                        project,
                                        mergeNativeLibsForTransformName
                                    )
                                    if (mergeNativeLibsForTransformTaskProvider != null) {
                                        logger.debug("task=$mergeNativeLibsForTransformName successfully found")
                                    } else {
                                        logger.debug("task=$mergeNativeLibsForTransformName not found")
                                    }

                                    val mergeNativeLibsTaskName =
                                        "merge${variantExtension.name.capitalize()}NativeLibs"
                                    val mergeNativeLibsTaskProvider = tryGetTaskProvider(
                                        project,
                                        mergeNativeLibsTaskName
                                    )
                                    if (mergeNativeLibsTaskProvider != null) {
                                        logger.debug("task=$mergeNativeLibsTaskName successfully found")
                                    } else {
                                        logger.debug("task=$mergeNativeLibsTaskName not found")
                                    }
                                    // Unity ordering is added only when the JNI lib folder merge
                                    // task is registered. If the transform task is also
                                    // registered, the upload runs after the JNI merge task.
                                    // Otherwise, if mergeNativeLibs is registered, it runs after
                                    // that task. If neither is registered, no constraint is added.
                                    if (isTaskRegistered(mergeJniLibsTaskProvider)) {
                                        logger.debug("task=${mergeJniLibsTaskProvider?.name} is registered")
                                        if (isTaskRegistered(mergeNativeLibsForTransformTaskProvider)) {
                                            logger.debug("task=${mergeNativeLibsForTransformTaskProvider?.name} is registered")
                                            logger.debug("NdkUploadTask must run after mergeJniLibrariesTask")
                                            // The null check is done by isTaskRegistered above;
                                            // the cast only widens the provider type to fit the
                                            // list.
                                            ndkUploadTaskDependencies.add(mergeJniLibsTaskProvider as TaskProvider<Task>)
                                            logger.debug("Successfully set NdkUploadTask to run after mergeJniLibrariesTask")
                                        } else if (isTaskRegistered(mergeNativeLibsTaskProvider)) {
                                            logger.debug("task=${mergeNativeLibsTaskProvider?.name} is registered")
                                            logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                                            ndkUploadTaskDependencies.add(mergeNativeLibsTaskProvider as TaskProvider<Task>)
                                            logger.debug("Successfully set NdkUploadTask to run after mergeNativeLibsTask")
                                        } else {
                                            logger.debug("Neither task=${mergeNativeLibsForTransformTaskProvider?.name} and task=${mergeNativeLibsTaskProvider?.name} are registered.")
                                        }
                                    } else {
                                        logger.debug("task=${mergeJniLibsTaskProvider?.name} is not registered")
                                    }
                                }

                                ProjectType.NATIVE -> {
                                    // A custom symbols directory means the architecture files do
                                    // not come from the native build, so no ordering after
                                    // externalNativeBuild is added.
                                    if (nativeArchitectureFilesManager.isCustomSymbolsDirectorySet()) {
                                        // Use user defined folder for architecture files
                                        return@Callable ndkUploadTaskDependencies
                                    }

                                    // Appends to the same list in place, and the list is returned
                                    // after the when block.
                                    configureDependenciesForNative(ndkUploadTaskDependencies, variantExtension)
                                }

                                else -> {
                                    logger.debug("Failed to configure NDK upload task. Unknown NDK type.")
                                }
                            }
                        }
                        return@Callable ndkUploadTaskDependencies
                    }
                )
            }
        } catch (exception: Exception) {
            // The exception goes to the logger, the test checkpoints, the Sentry logger and the
            // build reporter, in that order. It is then rethrown, so registration failure still
            // fails the build.
            logger.error("Error while registering NdkUploadTask for variant=${variantExtension.name}.", exception)
            testCheckpoints.exception(exception)
            sentryLogger.sendException(exception)
            buildReporter.onException(exception)
            throw exception
        }
    }

    /**
     * Adds the variant's externalNativeBuild task to the list when it is registered. Example:
     * variant "freeRelease" looks up "externalNativeBuildFreeRelease". If the task is absent, the
     * list is left unchanged.
     */
    private fun configureDependenciesForNative(
        ndkUploadTaskDependencies: MutableList<TaskProvider<Task>>,
        variantExtension: EmbraceExtensionInternal.VariantExtension
    ) {
        logger.debug("Configuring ndk for native")

        val externalNativeBuildVariantTaskName = "externalNativeBuild" + variantExtension.name.capitalize()
        val externalNativeBuildVariantTaskProvider = tryGetTaskProvider(project, externalNativeBuildVariantTaskName)

        if (externalNativeBuildVariantTaskProvider != null) {
            logger.debug("task=$externalNativeBuildVariantTaskName successfully found")
        } else {
            logger.debug("task=$externalNativeBuildVariantTaskName not found")
        }

        if (isTaskRegistered(externalNativeBuildVariantTaskProvider)) {
            logger.debug("Task=$externalNativeBuildVariantTaskName is registered")
            logger.debug("NdkUploadTask must run after externalNativeBuildTask")
            ndkUploadTaskDependencies.add(externalNativeBuildVariantTaskProvider as TaskProvider<Task>)
            logger.debug("Successfully set NdkUploadTask to run after $externalNativeBuildVariantTaskName")
        } else {
            logger.debug("task=$externalNativeBuildVariantTaskName is not registered")
        }
    }

    /**
     * Combines flavor and build type into the relative mapping folder. A missing flavor falls back
     * to an empty-string provider, which the BiFunction treats as no flavor. Example: flavor
     * "free" and build type "debug" give "free/debug", while an absent flavor gives "debug".
     */
    private fun getMappingFileFolder(variantExtension: EmbraceExtensionInternal.VariantExtension): Provider<String> {
        return GradleUtils.zip(
            Supplier { project.objects.listProperty(Any::class.java) },
            variantExtension.flavorName.orElse(project.provider(Callable { "" })),
            variantExtension.buildTypeName,
            // Folder is "flavor/buildType", or just "buildType" when there is no flavor
            BiFunction { flavor: String?, buildType: String? -> if (!flavor.isNullOrEmpty()) "$flavor/$buildType" else buildType }
        )
    }
}

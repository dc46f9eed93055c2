package io.embrace.android.gradle.swazzler.plugin.deobfuscation

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.checkNotNull
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

internal class DeobfuscationArtifactUploadTaskRegistration(
    private val project: Project,
    private val logger: Logger<DeobfuscationArtifactUploadTaskRegistration> = Logger.newLogger(
        DeobfuscationArtifactUploadTaskRegistration::class.java
    ),
    private val deobfuscationNativeTaskFetcher: DeobfuscationNativeTaskFetcher = DeobfuscationNativeTaskFetcher(
        project,
        logger
    )
) : Action<ApplicationVariant> {

    /**
     * The extension is looked up once, when this action is built, and passed through checkNotNull,
     * so it is expected to be registered before this class is created.
     */
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    override fun execute(variant: ApplicationVariant) {
        // The lookup and registration are deferred until the project has been evaluated, so the
        // build script's configuration has been applied first.
        project.afterEvaluate {
            logger.info("Starting to register DeobfuscationArtifactUploadTask")
            deobfuscationNativeTaskFetcher.fetchNativeTask(variant)?.let { dependentObfuscationTask ->
                configureDeobfuscationTasks(dependentObfuscationTask, variant)
                logger.debug("Successfully registered DeobfuscationArtifactUploadTask")
            } ?: logger.debug(
                "Missing dependent obfuscation task(s). Skipping registration of Gradle task:" +
                    " {name=${COMPRESS_TASK_NAME}, variant=${variant.name}}."
            )
        }
    }

    private fun configureDeobfuscationTasks(
        nativeObfuscationTask: TaskProvider<Task>,
        variant: ApplicationVariant,
    ) {
        logger.debug("About to configure Deobfuscation Artifact upload task")
        val compressedDeobfuscationFileTask = registerTask(
            project = project,
            taskName = COMPRESS_TASK_NAME,
            taskClass = FileCompressionTask::class.java,
            variant = variant,
            sentryVariantData = embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
        ) { task ->
            val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
            GradleCompatibilityHelper.fileProvider(
                task.originalFile, project.layout, nativeObfuscationTask.flatMap { task ->
                    task.outputs.files.asFileTree.filter { file -> file.name == FILE_NAME_MAPPING_TXT }
                        .elements.map { files -> files.first().asFile }
                }
            )
            // This is a convention, so it is only a default that other configuration can override.
            // For a variant named release, it resolves to
            // build/outputs/embrace/mapping/compressed/release/mapping.txt.
            task.compressedFile.convention(
                project.layout.buildDirectory.file(
                    "outputs/embrace/mapping/compressed/${variantExtension.name}/$FILE_NAME_MAPPING_TXT"
                )
            )
        }
        logger.info("Successfully registered Gradle task: {name=${compressedDeobfuscationFileTask.name}, variant=${variant.name}}.")

        val compressedDeobfuscationUploadTask = registerTask(
            project = project,
            taskName = UPLOAD_TASK_NAME,
            taskClass = CompressedFileUploadTask::class.java,
            variant = variant,
            sentryVariantData = embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
        ) { task ->
            val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
            // The API token comes from the top-level extension, while appId and buildId come from
            // the variant's entry in the same extension.
            with(task) {
                apiToken.set(embraceExtensionInternal.apiToken)
                appId.set(variantExtension.appId)
                buildId.set(variantExtension.buildId)
                filename.set(FILE_NAME_MAPPING_TXT)
                // The file to upload is taken from the compression task's compressedFile. The
                // filename sent stays mapping.txt, not the name of the compressed copy.
                GradleCompatibilityHelper.fileProvider(
                    task.uploadFile, project.layout, compressedDeobfuscationFileTask.map { it.compressedFile.asFile.get() }
                )
            }
        }

        // Configuration is applied lazily. Only the upload task is attached as the finalizer, and
        // the compression task is reached through the upload task's input.
        nativeObfuscationTask.configure { task ->
            logger.debug("Starting to configure task=${task.name}")
            task.finalizedBy(compressedDeobfuscationUploadTask)
            logger.debug("Task=${task.name} now is finalizedBy ${compressedDeobfuscationUploadTask.name}")
        }

        logger.info("Successfully registered Gradle task: {name=${compressedDeobfuscationUploadTask.name}, variant=${variant.name}}.")
    }

    companion object {
        const val COMPRESS_TASK_NAME = "deobfuscationMappingCompressionTask"
        const val UPLOAD_TASK_NAME = "deobfuscationMappingUploadTask"
    }
}

internal const val FILE_NAME_MAPPING_TXT = "mapping.txt"

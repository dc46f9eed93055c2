/*
 * Runs for each variant. When a task to hook is found and the IL2CPP mapping file exists, it
 * registers two tasks. One compresses the mapping file into the build directory, and the other
 * uploads the compressed file to the IL2CPP endpoint. The upload task takes its file from the
 * compression task's output provider, which also makes Gradle run compression first. Both tasks
 * run only when the project type resolves to UNITY. The upload is attached as a finalizer of the
 * NDK upload task, so it runs after that task.
 */
package io.embrace.android.gradle.swazzler.plugin.il2cpp

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.plugin.CompressedFileUploadTask
import io.embrace.android.gradle.swazzler.plugin.FileCompressionTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.util.ProjectType
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Where a Unity export keeps IL2CPP's line number mappings, relative to the root project.
 */
private const val IL2CPP_MAPPING_FILE =
    "unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols/LineNumberMappings.json"

/**
 * For Unity projects, uploads IL2CPP's line number mappings, compressed, after the variant's
 * ndkUploadTask.
 */
class Il2CppUploadTaskRegistration(
    private val project: Project,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) : Action<ApplicationVariant> {
    private val logger = Logger.newLogger(Il2CppUploadTaskRegistration::class.java)

    override fun execute(variant: ApplicationVariant) {
        // Il2CppTaskFetcher decides which task to hook; when it returns null, nothing is
        // registered for this variant.
        val ndkUploadTask = Il2CppTaskFetcher(project, logger).fetchTask(variant) ?: return
        // The path is resolved against the root project, not the current module, because it starts
        // at unityLibrary.
        val mappingFile = project.rootProject.file(IL2CPP_MAPPING_FILE)
        // Checked during configuration, so a mapping file created later in the same build is not
        // picked up for this variant.
        if (!mappingFile.isFile) {
            logger.debug("No IL2CPP mapping file at ${mappingFile.path}; skipping IL2CPP upload.")
            return
        }
        // getByName throws when no variant entry has this variant's name.
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        // Kept as a provider so the project type is read when the tasks run. An unset type yields
        // no value, which getOrElse(false) treats as not Unity.
        val isUnity = embraceExtensionInternal.projectType.map { it == ProjectType.UNITY }

        val compressionTask = registerTask(
            project, "il2cppMappingCompressionTask", FileCompressionTask::class.java, variant,
            variantExtension.sentryVariantData
        ) { task ->
            task.onlyIf { isUnity.getOrElse(false) }
            task.originalFile.set(mappingFile)
            // Keeps the mapping file's name under a per-variant folder. For example, dirName
            // 'release' gives outputs/embrace/il2cpp/release/LineNumberMappings.json.
            task.compressedFile.set(
                project.layout.buildDirectory.file("outputs/embrace/il2cpp/${variant.dirName}/${mappingFile.name}")
            )
        }
        val uploadTask = registerTask(
            project, "il2cppMappingUploadTask", CompressedFileUploadTask::class.java, variant,
            variantExtension.sentryVariantData
        ) { task ->
            task.onlyIf { isUnity.getOrElse(false) }
            task.apiToken.set(embraceExtensionInternal.apiToken)
            task.appId.set(variantExtension.appId)
            task.buildId.set(variantExtension.buildId)
            task.filename.set(mappingFile.name)
            task.endpoint.set(EmbraceEndpoint.IL2CPP)
            // flatMap keeps the link to the compression task, so Gradle infers the dependency and
            // runs compression before the upload.
            task.uploadFile.set(compressionTask.flatMap { it.compressedFile })
        }
        // configure is lazy, so the hook is added only when the NDK task is realized. finalizedBy
        // runs the upload after that task whenever it runs, even if it fails.
        ndkUploadTask.configure { it.finalizedBy(uploadTask) }
        logger.info("Registered IL2CPP mapping upload for variant=${variant.name}")
    }
}

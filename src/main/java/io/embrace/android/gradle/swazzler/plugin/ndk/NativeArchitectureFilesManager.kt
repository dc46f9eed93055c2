/*
 * Collects the native symbol files of an Android application variant into a lazily resolved Gradle
 * file collection. Paths are gathered only when the extension's project type provider yields
 * NATIVE; any other type gives an empty collection. A non-empty custom symbols directory, resolved
 * against the root project, takes priority over the variant's external native build outputs. Every
 * path is a provider of a file array, so directories are listed when the collection is resolved.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.tasks.ExternalNativeBuildTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import org.gradle.api.Project
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskProvider

/**
 * This manager deals with extracting the native architecture files (symbols files)
 */
class NativeArchitectureFilesManager(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val objFolderCompatibilityHelper: ObjFolderCompatibilityHelper
) {
    private val embraceExtensionInternal = project.extensions.getByType(EmbraceExtensionInternal::class.java)

    fun getNativeArchitectureFiles(variant: ApplicationVariant): FileCollection {
        // Passing the mapped provider to from() defers the project type check and all path lookups
        // until the collection is read.
        return project.rootProject.objects.fileCollection()
            .from(embraceExtensionInternal.projectType.map { projectType ->
                if (projectType == ProjectType.NATIVE) {
                    getArchitecturePaths(variant, project.providers)
                } else {
                    emptyList()
                }
            })
    }

    fun isCustomSymbolsDirectorySet(): Boolean {
        return !swazzlerExtension.customSymbolsDirectory.get().isNullOrEmpty()
    }

    private fun getArchitecturePaths(variant: ApplicationVariant, providerFactory: ProviderFactory): List<Provider<Array<File>>> {
        // Read eagerly when paths are built; null and "" both mean no custom directory, the same
        // test isCustomSymbolsDirectorySet uses.
        val customSymbolsDirectory = swazzlerExtension.customSymbolsDirectory.get()
        return if (customSymbolsDirectory.isNullOrEmpty()) {
            getArchitectureFilesFromObjFolder(variant)
        } else {
            getArchitectureFilesFromCustomDirectory(providerFactory, customSymbolsDirectory)
        }
    }

    private fun getArchitectureFilesFromCustomDirectory(
        providerFactory: ProviderFactory,
        customSymbolsDirectory: String
    ): List<Provider<Array<File>>> {
        val ndkPaths = mutableListOf<Provider<Array<File>>>()
        val customDir = project.rootProject.file(customSymbolsDirectory)
        // Checked once at build time, so a missing directory yields an empty list and no files.
        if (customDir.exists()) {
            // listFiles returns null for a non-directory or an I/O error, which becomes an empty
            // array; every entry is kept, not only .so files.
            val customDirFilesProvider = providerFactory.provider { customDir.listFiles() ?: emptyArray() }
            ndkPaths.add(customDirFilesProvider)
        }
        return ndkPaths
    }

    private fun getArchitectureFilesFromObjFolder(variant: ApplicationVariant): List<Provider<Array<File>>> {
        val externalProviders = variant.getExternalProviders()
        // flatMap hands each task to the helper only when the provider is resolved.
        val objFolders = externalProviders.map { providerToTask ->
            providerToTask.flatMap { externalNativeBuildTask ->
                objFolderCompatibilityHelper.getArchitectureFiles(externalNativeBuildTask)
            }
        }
        val ndkPaths = mutableListOf<Provider<Array<File>>>()
        ndkPaths.addAll(objFolders)
        return ndkPaths
    }

    private fun ApplicationVariant.getExternalProviders(): List<TaskProvider<ExternalNativeBuildTask>> {
        // Providers without a task are dropped so the later flatMap never starts from an absent
        // value.
        return this.externalNativeBuildProviders.filter {
            // Keep only providers whose task is present
            it.orNull != null
        }
    }
}

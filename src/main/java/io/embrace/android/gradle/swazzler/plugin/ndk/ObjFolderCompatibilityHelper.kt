/*
 * Resolves the per-architecture output folders of a native build task, as a lazily evaluated
 * Gradle provider of files. For AGP 7.2.0 and newer it finds a getSoFolder method by reflection
 * and lists that directory, preferring a nested local folder. For older AGP it lists the task's
 * objFolder. The file system is not read until the returned provider is queried.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.tasks.ExternalNativeBuildTask

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import java.io.File

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

class ObjFolderCompatibilityHelper(
    private val logger: Logger<ObjFolderCompatibilityHelper>,
    private val providerFactory: ProviderFactory
) {

    /**
     * Chooses the lookup by AGP version, and both branches defer the directory listing into a
     * provider.
     */
    fun getArchitectureFiles(task: ExternalNativeBuildTask): Provider<Array<File>> {
        return if (AgpVersion.isAtLeast(AgpVersion.AGP_7_2_0)) {
            getArchitectureFilesUsingNewApi(task)
        } else {
            providerFactory.provider {
                val objFolder = task.objFolder.get().asFile
                logger.debug("obj folder path: ${objFolder.path}")
                // listFiles yields null for a missing or unreadable folder, which becomes an empty
                // array here.
                objFolder.listFiles() ?: arrayOf()
            }
        }
    }

    private fun getArchitectureFilesUsingNewApi(task: ExternalNativeBuildTask): Provider<Array<File>> {
        logger.debug("Trying to get so folder for AGP >= 7.2.0")
        return try {

            // The method is found by reflection at run time; if the task class has no such method,
            // the catch below returns a provider with no value.
            val getSoFolderFunction = task.javaClass
                .getMethod("getSoFolder")

            val soFolder = getSoFolderFunction.invoke(task) as DirectoryProperty

            getArchitectureFolders(soFolder)
        } catch (exception: NoSuchMethodException) {
            logger.error("Get obj folder failed.", exception)
            providerFactory.provider { null }
        }
    }

    private fun getArchitectureFolders(soFolder: DirectoryProperty): Provider<Array<File>> {
        return GradleCompatibilityHelper.map(soFolder, providerFactory) { dir ->
            val archDir = dir.asFile
            logger.debug("so folder path: ${archDir.path}")
            val subFolders = archDir.listFiles { _, name ->
                // prefer the architectures inside a "local" subfolder when there is one
                name == "local"
            }?.getOrNull(0)?.listFiles()

            // For example, with local/arm64-v8a and local/x86 present it yields those two folders;
            // with no local folder it yields direct children such as arm64-v8a.
            subFolders ?: archDir.listFiles()
            ?: arrayOf()
        }
    }
}

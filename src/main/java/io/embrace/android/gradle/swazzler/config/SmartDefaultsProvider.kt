package io.embrace.android.gradle.swazzler.config

import io.embrace.android.gradle.swazzler.util.ProjectType
import java.io.File
import java.nio.file.Files
import org.gradle.api.Project

/**
 * Defaults the plugin picks when the user leaves a setting alone.
 */
object SmartDefaultsProvider {

    /**
     * A Unity export brings the Embrace SDK through its own Unity package, so nothing is injected.
     */
    fun getDisabledDependencyInjectionSmartDefault(project: Project): Boolean =
        project.rootProject.findProject(":unityLibrary") != null

    /**
     * Projects with native code (Unity or NDK builds) capture native crashes.
     */
    fun getNdkEnabledSmartDefault(projectType: ProjectType): Boolean =
        projectType == ProjectType.UNITY || projectType == ProjectType.NATIVE

    /**
     * True on a file system that ignores case, where classes whose names differ only in case
     * would overwrite each other when extracted.
     */
    val encodeExtractedFileNamesSmartDefault: Boolean by lazy {
        val dir = Files.createTempDirectory("embrace-case").toFile()
        try {
            File(dir, "a").createNewFile()
            File(dir, "A").exists()
        } finally {
            dir.deleteRecursively()
        }
    }
}

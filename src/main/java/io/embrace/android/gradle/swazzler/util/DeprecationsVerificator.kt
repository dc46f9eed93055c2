package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.gradle.api.file.Directory

/**
 * The JSON file that configured the plugin before the `swazzler { }` block did.
 */
private const val DEPRECATED_SWAZZLER_JSON = "swazzler.json"

object DeprecationsVerificator {

    /**
     * Refuses a project that still holds the deprecated JSON configuration.
     */
    fun verifySwazzlerJsonConfiguration(projectDirectory: Directory) {
        val file = projectDirectory.file(DEPRECATED_SWAZZLER_JSON).asFile
        if (file.exists()) {
            throw SwazzlerException(
                "${file.path} is no longer supported. Move its settings to the swazzler { } block of your " +
                    "build.gradle and to src/main/embrace-config.json, then delete it."
            )
        }
    }
}

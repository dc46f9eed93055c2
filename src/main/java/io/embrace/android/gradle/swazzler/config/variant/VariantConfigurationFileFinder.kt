package io.embrace.android.gradle.swazzler.config.variant

import java.io.File
import org.gradle.api.file.Directory

internal const val CONFIG_FILE_NAME = "embrace-config.json"

/**
 * Finds embrace-config.json in the folders, relative to the project, that a subclass names.
 */
abstract class VariantConfigurationFileFinder(private val projectDirectory: Directory) {

    abstract val fileLocations: Set<String>

    /**
     * Every candidate file, existing or not.
     */
    fun candidates(): List<File> = fileLocations.map { projectDirectory.file("$it/$CONFIG_FILE_NAME").asFile }

    fun find(): File? = candidates().firstOrNull { it.isFile }
}

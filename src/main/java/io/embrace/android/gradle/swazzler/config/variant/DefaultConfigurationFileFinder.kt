package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.file.Directory

/**
 * Will return a set of string representing specific locations where a configuration might be specified for the
 * [BaseExtension's][com.android.build.gradle.BaseExtension] `defaultConfig`.
 */
class DefaultConfigurationFileFinder(projectDirectory: Directory) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * @return a set of additional file locations relative to the project's location to find configuration files.
     */
    @VisibleForTesting
    override val fileLocations: Set<String> = setOf("src/main")

}

package io.embrace.android.gradle.swazzler.config.variant

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory

/**
 * Will return a set of string representing specific locations where a configuration might be specified for a given
 * variant.
 *
 * @param variantInfo the variant abstraction to find files for.
 */
class VariantBuildTypeConfigurationFileFinder(
        variantInfo: AndroidCompactedVariantData,
        projectDirectory: Directory
) : VariantConfigurationFileFinder(projectDirectory) {

    /**
     * @return a set of additional file locations relative to the project's location to find configuration files.
     */
    @VisibleForTesting
    override val fileLocations: Set<String> = setOf("src/${variantInfo.buildTypeName}")

}

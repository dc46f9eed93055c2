/*
 * Runs as a Gradle component metadata rule on a matched third-party module and adds one Embrace
 * artifact as a dependency of every variant of that module. Subclasses supply the artifact through
 * embraceDependencyMetadata and decide through isDependencySupported whether the module's version
 * qualifies.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.artifacts.CacheableRule
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

/**
 * Gradle may cache a cacheable rule's result, so the outcome should depend only on the rule's
 * parameters and the module's metadata.
 */
@CacheableRule
abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {

    protected abstract val embraceDependencyMetadata: EmbraceDependencyMetadata

    internal val logger = Logger.newLogger(BaseInstallDependencyStrategy::class.java)

    abstract fun isDependencySupported(version: String): Boolean

    override fun execute(metadataContext: ComponentMetadataContext) {
        val details = metadataContext.details
        val thirdPartyVersion = details.id.version
        // The version checked is the third-party module's own version, not the Embrace version; a
        // rejected version leaves the metadata untouched apart from the warning.
        if (!isDependencySupported(thirdPartyVersion)) {
            logger.warn(
                "Will not add embrace dependency " +
                    "${embraceDependencyMetadata.gradleShortNomenclature()} because we do not support ${details.id.group}:${details.id.name}:${details.id.version}"
            )
            return
        }
        metadataContext.details.allVariants {
            it.withDependencies {
                // The added notation has the form group:artefact:version, so the Embrace artifact
                // is pinned to the version held in the metadata.
                it.add(embraceDependencyMetadata.gradleShortNomenclature())
                logger.info("Successfully added ${embraceDependencyMetadata.gradleShortNomenclature()} as a dependency")
            }
        }
    }
}

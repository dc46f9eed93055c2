package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.UuidUtils

import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Map of buildIDs per variant, should be accessed as singleton.
 */
open class DefaultBuildIdProvider : BuildIdProvider {

    private val logger = Logger.newLogger(DefaultBuildIdProvider::class.java)

    private val _buildIdsForVariants = ConcurrentHashMap<String, String>()

    /**
     * computeIfAbsent runs the generator at most once per variant, so repeated calls return the
     * same id and log only when it is first made.
     */
    override fun getBuildIdFor(variantName: String): String =
        _buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }

    override val allBuildIds: ConcurrentHashMap<String, String>
        get() = _buildIdsForVariants
}

/**
 * Builds a singleton [BuildIdProviderBuildService] that is the entry point of access to
 * build Id values.
 */
internal fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> =
    project.gradle.sharedServices.registerIfAbsent(
        BuildIdProviderBuildService::class.java.name,
        BuildIdProviderBuildService::class.java,
    ) {} as Provider<BuildIdProvider>

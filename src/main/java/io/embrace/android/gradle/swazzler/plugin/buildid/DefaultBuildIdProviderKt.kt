@file:JvmName("DefaultBuildIdProviderKt")

package io.embrace.android.gradle.swazzler.plugin.buildid

import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Builds a singleton [BuildIdProviderBuildService] that is the entry point of access to
 * build Id values.
 */
internal fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> =
    project.gradle.sharedServices.registerIfAbsent(
        BuildIdProviderBuildService::class.java.name,
        BuildIdProviderBuildService::class.java,
    ) {} as Provider<BuildIdProvider>

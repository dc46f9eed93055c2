/*
 * Registers a single build-wide GradlePhaseInfoBuildService, or reuses it if one already exists,
 * and subscribes it to task-completion events. It returns the service's provider typed as
 * GradlePhaseInfo.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.invocation.Gradle
import org.gradle.api.provider.Provider

internal object SetupGradlePhaseInfo {

    fun build(project: Project): Provider<out GradlePhaseInfo> {
        return generateBuildServiceProvider(project)
    }

    private fun generateBuildServiceProvider(project: Project): Provider<GradlePhaseInfoBuildService> {
        val gradle: Gradle = project.gradle
        // The registration is keyed by the service's class name, so every project that calls this
        // receives the same shared instance. The empty block is there because the service takes no
        // parameters.
        val providerGradlePhaseInfo: Provider<GradlePhaseInfoBuildService> =
            gradle.sharedServices.registerIfAbsent(
                GradlePhaseInfoBuildService::class.java.name, GradlePhaseInfoBuildService::class.java
            ) {}
        val buildEventsListenerRegistry = project.objects
            .newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry

        // Once subscribed, Gradle calls the service's onFinish for each task that finishes in this
        // build.
        buildEventsListenerRegistry.onTaskCompletion(providerGradlePhaseInfo)

        return providerGradlePhaseInfo
    }

}

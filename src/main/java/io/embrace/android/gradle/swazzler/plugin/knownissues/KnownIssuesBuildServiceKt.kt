@file:JvmName("KnownIssuesBuildServiceKt")

package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Register the relevant [KnownIssuesBuildService] to detect known issues after each build and populate a warning message
 * to help each user resolve the issue. No environmental info is gathered from these actions.
 */
internal fun Project.registerKnownIssueBuildService(
    knownIssueType: KnownIssuesBuildService.KnownIssueType
) {
    // One service per build, keyed by class name and shared across projects. Each call adds its
    // own type to the parameter list.
    val buildService: Provider<KnownIssuesBuildService> = gradle
        .sharedServices
        .registerIfAbsent(KnownIssuesBuildService::class.java.name, KnownIssuesBuildService::class.java) { serviceSpec ->
            serviceSpec.parameters { params ->
                params.registeredKnownIssues.add(knownIssueType)
            }
        }
    // registerIfAbsent runs its action only on the first call, so later types are added here.
    (gradle.sharedServices.registrations.getByName(KnownIssuesBuildService::class.java.name).parameters as KnownIssuesBuildService.Params)
        .registeredKnownIssues.let { if (knownIssueType !in it.get()) it.add(knownIssueType) }

    // When the registry is null, no completion listener is attached and onFinish never runs.
    objects.newInstance(BuildEventsListenerRegistryProvider::class.java).buildEventsListenerRegistry?.onTaskCompletion(buildService)
}

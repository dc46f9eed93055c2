package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * Uses "AutoCloseable" to act when the build finishes.
 */
internal abstract class KnownIssuesBuildService :
    BuildService<KnownIssuesBuildService.Params>,
    OperationCompletionListener,
    AutoCloseable {

    interface Params : BuildServiceParameters {
        val registeredKnownIssues: ListProperty<KnownIssueType>
    }

    /**
     * onFinish writes this and close reads it. A matching failure in a later task replaces an
     * earlier match.
     */
    private var detectedKnownIssue: KnownIssueListener? = null

    private val logger = Logger.newLogger(KnownIssuesBuildService::class.java)

    /**
     * Built on first use from the parameters as they stand when the first task finishes.
     */
    val knownIssuesListeners: List<KnownIssueListener> by lazy {
        initializeKnownIssuesListeners()
    }

    override fun onFinish(event: FinishEvent?) {
        // Successful and skipped tasks carry no FailureResult and are ignored.
        if (event != null && isFailure(event)) {
            val taskFailureResult: FailureResult = event.result as FailureResult
            val failures = taskFailureResult.failures

            for (failure in failures) {
                val failureDescription = failure.description
                if (failureDescription != null) {
                    knownIssuesListeners.forEach {
                        if (it.isKnownIssue(failureDescription)) {
                            logger.warn("Known issue=${it.name} has been detected")
                            it.originalStacktrace = failureDescription

                            // Only the first detected known issue is kept
                            detectedKnownIssue = it
                            // Leaves onFinish entirely, so the remaining failures of this event
                            // are not examined.
                            return
                        }
                    }
                }
            }
        }
    }

    override fun close() {
        // Called when the build finishes
        detectedKnownIssue?.performAction()
        // performAction throws, so this line is reached only when nothing was detected.
        logger.debug("Build has finished and no known issue has been found.")
    }

    private fun isFailure(event: FinishEvent) = event.result is FailureResult

    /**
     * Maps the registered [KnownIssueType] into the relevant listener.
     */
    protected fun initializeKnownIssuesListeners(): List<KnownIssueListener> {
        val listeners = mutableListOf<KnownIssueListener>()
        // Listeners follow registration order. A type registered twice yields two listeners.
        parameters.registeredKnownIssues.get()?.forEach { knownIssueType ->
            when (knownIssueType) {
                KnownIssueType.MOSHI -> {
                    listeners.add(MoshiIssue())
                }
                KnownIssueType.IRONSOURCE -> {
                    listeners.add(IronSourceIssue())
                }
            }
        }
        return listeners
    }

    /**
     * Known issue types that can be registered in [KnownIssuesBuildService], each mapped to
     * its particular [KnownIssueListener] implementation.
     */
    enum class KnownIssueType { MOSHI, IRONSOURCE }
}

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

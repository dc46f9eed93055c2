package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.provider.ListProperty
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

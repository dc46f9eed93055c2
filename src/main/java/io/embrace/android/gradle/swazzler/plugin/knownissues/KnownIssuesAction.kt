/*
 * Gradle runs this as a build-finished action. If the build failed, it reduces the failure to its
 * root cause and offers that message to each listener. A matching listener is logged, given the
 * message, and then told to act.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.BuildResult
import org.gradle.api.Action

internal class KnownIssuesAction(vararg issuesListeners: KnownIssueListener) : Action<BuildResult> {

    private val logger = Logger.newLogger(KnownIssuesAction::class.java)

    /**
     * Being a set, it drops a listener that is already present, whether passed to the constructor
     * or to addKnownIssueListener.
     */
    private val knownIssuesListeners: MutableSet<KnownIssueListener> = issuesListeners.toMutableSet()

    override fun execute(buildResult: BuildResult) {
        // A successful build has no failure, so nothing runs.
        buildResult.failure?.let { failureThrowable ->
            val rootCause = failureThrowable.findRootCause()
            knownIssuesListeners.forEach {
                // A root cause without a message is skipped for every listener.
                rootCause.message?.let { message ->
                    if (it.isKnownIssue(message)) {
                        logger.warn("Known issue=${it.name} has been detected")
                        it.originalStacktrace = message
                        // With the listeners shown, performAction throws, so the first match in
                        // insertion order ends the loop.
                        it.performAction()
                    }
                }
            }
        }
    }

    fun addKnownIssueListener(knownIssueListener: KnownIssueListener) {
        knownIssuesListeners.add(knownIssueListener)
    }
}

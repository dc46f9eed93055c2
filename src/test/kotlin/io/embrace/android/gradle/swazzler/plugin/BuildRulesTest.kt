/*
 * Tests the build-reporting parts of the plugin. BuildInfoReporterService turns Gradle task finish
 * events into BuildCheckpoints, which record task state, exceptions, warnings and overall success.
 * The tests also cover a regex that marks okhttp versions as unsupported, known-issue rules that
 * rewrite a failed build into guidance, and the Sentry logger's handling of exceptions. Task
 * events are built with fake, so every getter is answered by method name, and unlisted getters
 * fall back to a fixed value.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.fake
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildCheckpoints
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildInfoReporterService
import io.embrace.android.gradle.swazzler.plugin.dependency.OKHTTP3_VERSION_UNSUPPORTED
import io.embrace.android.gradle.swazzler.plugin.knownissues.IronSourceIssue
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesAction
import io.embrace.android.gradle.swazzler.plugin.knownissues.MoshiIssue
import io.embrace.android.gradle.swazzler.service.sentry.DefaultSentryLogger
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryOptions
import org.gradle.BuildResult
import org.gradle.api.GradleException
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationDescriptor
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BuildRulesTest {

    private fun finishEvent(taskPath: String, skipped: Boolean): FinishEvent {
        // A skipped result answers "SKIPPED" for its message and 0L for any other getter, such as
        // the timings.
        val result: Any = if (skipped) {
            fake(TaskSkippedResult::class.java) { name, _ ->
                when (name) {
                    "getSkipMessage" -> "SKIPPED"
                    else -> 0L
                }
            }
        } else {
            // A success result reports no cache, up-to-date or incremental run, gives "changed" as
            // its only execution reason, and returns 5L for other getters such as times.
            fake(TaskSuccessResult::class.java) { name, _ ->
                when (name) {
                    "isFromCache", "isUpToDate", "isIncremental" -> false
                    "getExecutionReasons" -> listOf("changed")
                    else -> 5L
                }
            }
        }
        // The descriptor answers the task path for every method, so its name and display name are
        // both the path.
        val descriptor = fake(OperationDescriptor::class.java) { _, _ -> taskPath }
        // getResult returns the result, and every other getter, such as getDescriptor, returns the
        // descriptor.
        return fake(FinishEvent::class.java) { name, _ -> if (name == "getResult") result else descriptor }
    }

    @Test
    fun `the reporter files embrace task events under their variant`() {
        val project = ProjectBuilder.builder().build()
        val params = project.objects.newInstance(BuildInfoReporterService.Params::class.java)
        params.getIsCollectBuildDataDisabled().set(false)
        params.getIsTesting().set(false)
        val checkpoints = BuildCheckpoints()
        // The subclass supplies the parameters and a checkpoints instance the test can read
        // afterwards, in place of Gradle's injection.
        val service = object : BuildInfoReporterService() {
            override fun getParameters() = params
            override fun initializeBuildCheckpoints() = checkpoints
        }
        // Three events: an Embrace upload task skipped in Release, the ASM transform run in Debug,
        // and a compile task that the reporter does not track.
        service.onFinish(finishEvent(":ndkUploadTaskRelease", skipped = true))
        service.onFinish(finishEvent(":transformDebugClassesWithAsm", skipped = false))
        service.onFinish(finishEvent(":compileDebugJavaWithJavac", skipped = false))

        // The variant comes from the task path's suffix. The upload task is keyed without its
        // colon and variant, while the transform task keeps its full path as the key.
        assertEquals(false, checkpoints.isTaskExecuted("Release", "ndkUploadTask"))
        assertEquals("SKIPPED", checkpoints.getSkippedMessage("Release", "ndkUploadTask"))
        assertEquals(true, checkpoints.isTaskExecuted("Debug", ":transformDebugClassesWithAsm"))
        assertEquals(listOf("changed"), checkpoints.getExecutionReasons("Debug", ":transformDebugClassesWithAsm"))
        // The untracked compile task leaves no trace in the JSON.
        assertFalse(checkpoints.toJson().contains("compileDebugJavaWithJavac"))
        // No task failed, so the build counts as successful.
        assertTrue(checkpoints.didBuildFinishedSuccessfully())
    }

    @Test
    fun `disabled checkpoints record nothing`() {
        // With checkpoints disabled, onException and onWarning return false and store nothing.
        val disabled = BuildCheckpoints(checkpointsDisabled = true)
        assertFalse(disabled.onException(IllegalStateException("boom")))
        assertFalse(disabled.onWarning("careful"))
        assertTrue(disabled.getExceptions().isEmpty() && disabled.getWarnings().isEmpty())

        val enabled = BuildCheckpoints()
        assertTrue(enabled.onException(IllegalStateException("boom")))
        // The stored form is the throwable's toString, meaning its class name and message.
        assertEquals(listOf("java.lang.IllegalStateException: boom"), enabled.getExceptions())
        // One failed task is enough to mark the whole build as unsuccessful.
        enabled.onTaskFailed()
        assertFalse(enabled.didBuildFinishedSuccessfully())
        // A task that was never recorded gives null, not false.
        assertNull(enabled.isTaskRegistered("Release", "ndkUploadTask"))
    }

    @Test
    fun `okhttp versions before 3_13 get no embrace artifact`() {
        // A match means unsupported: every 2.x version and every 3.x version below 3.13 matches.
        for (version in listOf("2.7.5", "3.0.0", "3.12.13")) {
            assertTrue(OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches(), version)
        }
        // From 3.13.0 up nothing matches, including a 5.x pre-release with a suffix.
        for (version in listOf("3.13.0", "3.14.9", "4.10.0", "5.0.0-alpha.11")) {
            assertFalse(OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches(), version)
        }
    }

    @Test
    fun `a failure whose root cause matches a known issue ends with its guidance`() {
        // isKnownIssue decides from the failure text alone.
        assertTrue(MoshiIssue().isKnownIssue("Record requires ASM8"))
        assertTrue(IronSourceIssue().isKnownIssue("class a actually defines class A"))
        assertFalse(MoshiIssue().isKnownIssue("Compilation failed"))

        val action = KnownIssuesAction(MoshiIssue(), IronSourceIssue())
        val failure = GradleException("Build failed", RuntimeException("com.ironsource.mediationsdk.M clashes"))
        // The failure's root cause is checked against each issue, and the thrown message carries
        // that issue's guidance.
        val error = assertThrows<SwazzlerException> { action.execute(BuildResult(null, failure)) }
        assertTrue(error.message!!.contains("encodeExtractedFileNames = true"))
        // The root cause's own message closes the guidance text.
        assertTrue(error.message!!.endsWith("com.ironsource.mediationsdk.M clashes"))
        // An unrelated failure matches no issue, so execute returns without throwing.
        action.execute(BuildResult(null, GradleException("Unrelated")))
    }

    @Test
    fun `an exception is handed to the sentry client`() {
        val logger = DefaultSentryLogger()
        val sent = mutableListOf<SentryEvent>()
        // Returning null from beforeSend drops the event after it has been captured, so nothing is
        // sent over the network.
        Sentry.getCurrentScopes().options.beforeSend = SentryOptions.BeforeSendCallback { event, _ ->
            sent += event
            null
        }
        val exception = IllegalStateException("plugin failure")
        logger.sendException(exception)
        // assertSame shows that the exact exception instance reached the event.
        assertSame(exception, sent.single().throwable)
        logger.close()
    }
}

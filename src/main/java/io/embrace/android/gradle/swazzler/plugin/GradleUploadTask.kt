package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

/**
 * A task that sends something to the server on behalf of an app.
 */
abstract class GradleUploadTask : GradleTask() {

    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    @get:Input
    val apiToken: Property<String> = objects.property(String::class.java)

    /**
     * Logs the result of uploading [what]; a call that did not reach the server is also reported.
     */
    protected fun logUploadResult(logger: Logger<*>, result: HttpCallResult, what: String) {
        when (result) {
            is HttpCallResult.Success -> logger.info("Uploaded $what")
            is HttpCallResult.Failure -> logger.warn("Failed to upload $what: ${result.code} ${result.errorMessage}")
            is HttpCallResult.Error -> {
                logger.warn("Failed to upload $what: ${result.exception}")
                sentryLogger.get().sendException(result.exception)
                buildReporter.get().onException(result.exception)
            }
        }
    }
}

package io.embrace.android.gradle.swazzler.plugin

import org.gradle.internal.exceptions.Contextual

/**
 * Failure raised by the plugin, with an optional cause. Contextual, so Gradle's report shows the
 * messages of its causes too.
 */
@Contextual
open class SwazzlerException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
    RuntimeException(message, cause)

/**
 * Failure of a plugin task while it is configured or run.
 */
class TaskException(message: String, cause: Throwable) : SwazzlerException(message, cause)

object PluginErrorMessages {
    @JvmStatic
    val projectCleanNeeded = "Please run a clean build (./gradlew clean) before building again."
}

/*
 * Helpers on a Gradle Project. They read the plugin's Gradle properties as strings, booleans or an
 * instrumentation scope, and look up tasks by name without failing when a task is absent.
 * registerTask forwards to the Project extension of the same name. Every property read goes
 * through gradleProperty, so a value of any type is seen as its string form.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.UnknownTaskException
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskContainer
import org.gradle.api.tasks.TaskProvider

/**
 * Gradle properties the plugin reads, all under the "embrace." prefix.
 */
private const val PROPERTY_LOG_LEVEL = "embrace.logLevel"
private const val PROPERTY_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
private const val PROPERTY_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
private const val PROPERTY_TEST_CHECKPOINTS = "embrace.testCheckpoints"
private const val PROPERTY_BASE_URL = "embrace.baseUrl"

/**
 * findProperty returns null for an unset key; toString turns any other value into text.
 */
internal fun Project.gradleProperty(key: String): String? = findProperty(key)?.toString()

fun Project.getLogLevel(): String? = gradleProperty(PROPERTY_LOG_LEVEL)

/**
 * Null when the property is absent or names no scope.
 */
fun Project.getInstrumentationScope(): InstrumentationScope? =
    InstrumentationScope.values().firstOrNull { it.name.equals(gradleProperty(PROPERTY_INSTRUMENTATION_SCOPE), true) }

/**
 * String?.toBoolean is true only for 'true' in any letter case. Null, empty or other text gives
 * false, so a value of 'yes' does not disable collection.
 */
fun Project.isCollectBuildDataDisabled(): Boolean = gradleProperty(PROPERTY_DISABLE_COLLECT_BUILD_DATA).toBoolean()

/**
 * Same rule as above: only a case-insensitive 'true' enables the checkpoints.
 */
fun Project.isTestCheckpointsEnabled(): Boolean = gradleProperty(PROPERTY_TEST_CHECKPOINTS).toBoolean()

fun Project.getBaseUrl(): String? = gradleProperty(PROPERTY_BASE_URL)

/**
 * The task's provider, or null when no task has that name.
 */
@JvmName("tryGetTaskProviderOf")
fun Project.tryGetTaskProvider(name: String): TaskProvider<Task>? = tryGetTaskProvider(this, name)

/**
 * tasks.named throws UnknownTaskException for an unknown name, and that becomes null here. named
 * returns a lazy provider, so this lookup does not create or configure the task.
 */
fun tryGetTaskProvider(project: Project, name: String): TaskProvider<Task>? = try {
    project.tasks.named(name)
} catch (e: UnknownTaskException) {
    null
}

/**
 * Only a null check: any non-null provider counts as registered.
 */
fun isTaskRegistered(taskProvider: TaskProvider<*>?): Boolean = taskProvider != null

/**
 * Whether a task named [name] followed by the capitalized variant name exists.
 */
fun isTaskRegistered(project: Project, name: String, variantName: String): Boolean =
    isTaskRegistered(project.tasks, name, variantName)

/**
 * Checks the set of names instead of fetching a task, so no task is created. For example, name
 * 'ndkUploadTask' with variant 'release' looks for 'ndkUploadTaskRelease', because only the first
 * letter is capitalized.
 */
fun isTaskRegistered(tasks: TaskContainer, name: String, variantName: String): Boolean =
    tasks.names.contains(name + variantName.capitalize())

/**
 * Top-level form of the Project.registerTask extension; it passes every argument through
 * unchanged.
 */
internal fun <T : GradleTask> registerTask(
    project: Project,
    taskName: String,
    taskClass: Class<T>,
    variant: ApplicationVariant,
    sentryVariantData: Provider<SentryVariantData>,
    configurationAction: Action<T>? = null
): TaskProvider<T> = project.registerTask(taskName, taskClass, variant, sentryVariantData, configurationAction)

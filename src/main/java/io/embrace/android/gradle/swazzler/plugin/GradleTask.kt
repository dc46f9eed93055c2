package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.di.DependencyInjectionAware
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterAwareTask
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryAwareTask
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsAwareTask
import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.DefaultTask
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction

/**
 * A task with useful functionality on top of the default Gradle Task
 */
abstract class GradleTask : DefaultTask(), SentryAwareTask, BuildReporterAwareTask,
    DependencyInjectionAware, TestCheckpointsAwareTask {

    /**
     * These initializers call objects, which only works because Gradle's generated subclass
     * injects it; constructing this class directly throws UnsupportedOperationException.
     */
    override val dependencyInjectionProvider: Property<DependencyInjectionProvider> =
        objects.property(DependencyInjectionProvider::class.java)

    override val sentryLogger: Property<SentryLogger> =
        objects.property(SentryLogger::class.java)

    override val buildReporter: Property<BuildReporter> =
        objects.property(BuildReporter::class.java)

    override val testCheckpoints: Property<SwazzlerTestCheckPoints> =
        objects.property(SwazzlerTestCheckPoints::class.java)

    // Supplied by Gradle through injection.
    @get:Inject
    open val objects: ObjectFactory
        get() = throw UnsupportedOperationException()

    private val logger = Logger.newLogger(GradleTask::class.java)

    /**
     * Object containing info about an Android variant, set in init().
     */
    private val variantDataProperty: Property<AndroidCompactedVariantData> =
        objects.property(AndroidCompactedVariantData::class.java)

    /**
     * Optional variant data related to Sentry, set in init().
     */
    private lateinit var sentryVariantData: Provider<SentryVariantData>

    /**
     * Initializes this object with its dependencies.
     *
     * @param variantData            The Android variant data to associate with the Task
     * @param sentryVariantData      Optional variant data related to Sentry
     * @param configurationAction       Optional action run to configure the Task
     */
    @Throws(TaskException::class)
    fun <T : GradleTask> init(
        variantData: AndroidCompactedVariantData,
        sentryVariantData: Provider<SentryVariantData>,
        configurationAction: Action<T>?
    ) {
        // Stored before the configuration action runs so the action can read variantInfo.
        this.variantDataProperty.set(variantData)
        this.sentryVariantData = sentryVariantData
        logger.debug(
            "Task=${name} for variant=${variantData.name} is starting to get configured."
        )

        try {
            if (configurationAction != null) {
                // Unchecked cast: a wrong T surfaces as ClassCastException inside the action and
                // is handled below.
                configurationAction.execute(this as T)
            }
        } catch (e: Exception) {
            // Configuration errors are reported, then wrapped in TaskException so configuration
            // fails.
            testCheckpoints.get().exception(e)
            sentryLogger.get().sendException(e)
            buildReporter.get().onException(e)
            throw TaskException("An exception was thrown while initializing task: $name", e)
        }
    }

    /**
     * Executes the task by calling onRun. Should only be called by the
     * Gradle framework because of the @TaskAction annotation.
     */
    @TaskAction
    fun run() {
        try {
            // Requires init() first: variantDataProperty.get() throws when unset, and
            // sentryVariantData is lateinit. A missing Sentry variant is passed on as null.
            val start = "Task=$name for variant=${variantDataProperty.get().name} is starting execution."
            sentryLogger.get().activateVariant(sentryVariantData.orNull)
            sentryLogger.get().addBreadcrumb(start)
            logger.debug(start)

            onRun()

            // Recorded only when onRun() returns normally.
            testCheckpoints.get().executed(name)
            sentryLogger.get().addBreadcrumb("Task=$name for variant=${variantDataProperty.get().name} finished execution.")
        } catch (e: Exception) {
            // The original exception is rethrown after reporting, so the task still fails.
            sentryLogger.get().sendException(e)
            buildReporter.get().onException(e)
            testCheckpoints.get().exception(e)
            throw e
        }
    }

    /**
     * Internal keeps variant data out of the task's up-to-date inputs.
     */
    @get:Internal
    val variantInfo: Property<AndroidCompactedVariantData>
        get() = variantDataProperty

    /**
     * Task body; anything it throws is reported and rethrown by run().
     */
    abstract fun onRun()
}

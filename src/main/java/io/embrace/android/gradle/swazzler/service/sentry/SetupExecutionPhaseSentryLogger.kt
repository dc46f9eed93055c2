/*
 * Builds one shared Sentry logger for the build and wires it into the project. invoke runs three
 * steps in order. First it collects the build's static data as a provider and registers
 * SentryLoggerBuildService with that data as its parameter. Then it wraps the service provider in
 * ProvidedSentryLogger. Last, it hands that wrapper to every SentryAwareTask and to a
 * "sentry-logger" extension, so the logger must be built before the other two steps can use it.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

internal class SetupExecutionPhaseSentryLogger {

    fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): ProvidedSentryLogger {
        val sentryLogger = getSentryLoggerProvider(project, systemWrapper, variantConfigurations, buildIdProvider)

        // Hand the sentry logger to every SentryAwareTask
        configureSentryTasks(project, sentryLogger)

        // Register the `sentry-logger` extension on the project
        setSentryLoggerExtension(project, sentryLogger)

        return sentryLogger
    }

    private fun getSentryLoggerProvider(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): ProvidedSentryLogger {
        // collect returns a Provider of BuildStaticData, and that provider is passed on to the
        // service parameters instead of being resolved here.
        val staticData = BuildStaticDataCollector.collect(
            project,
            project.providers,
            systemWrapper,
            variantConfigurations,
            buildIdProvider
        )

        return ProvidedSentryLogger(generateBuildServiceProvider(project, staticData))
    }

    private fun generateBuildServiceProvider(
        project: Project,
        staticData: Provider<BuildStaticData>
    ): Provider<SentryLoggerBuildService> {
        // Registration is keyed by the class name. If an earlier call already registered the
        // service, the existing provider is returned and this block does not run, so any
        // staticData passed later is ignored.
        return project.gradle.sharedServices.registerIfAbsent(
            SentryLoggerBuildService::class.java.name,
            SentryLoggerBuildService::class.java
        ) { spec ->

            spec.parameters.buildStaticData.set(staticData)
        }
    }

    private fun configureSentryTasks(project: Project, sentryLogger: ProvidedSentryLogger) {
        // configureEach also reaches SentryAwareTask instances registered after this call.
        // usesService tells Gradle which shared service the task needs.
        project.tasks.withType(SentryAwareTask::class.java).configureEach { task ->
            task.usesService(sentryLogger.delegate as Provider<SentryLoggerBuildService>)
            task.sentryLogger.set(sentryLogger)
        }
    }

    private fun setSentryLoggerExtension(project: Project, sentryLogger: ProvidedSentryLogger) {
        // extensions.create throws if "sentry-logger" already exists on this project, so invoke
        // must run at most once per project.
        val extension = project.extensions.create(
            "sentry-logger",
            SentryLoggerExtension::class.java,
            project.objects
        )
        extension.sentryLogger.set(sentryLogger)
    }
}

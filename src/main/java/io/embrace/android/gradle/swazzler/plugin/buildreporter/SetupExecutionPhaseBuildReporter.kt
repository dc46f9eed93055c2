/*
 * Sets up build reporting for the execution phase by registering a shared Gradle build service and
 * handing a reporter that wraps it to tasks and to a project extension. invoke first collects
 * static build data as a provider and registers, or reuses, the service, passing that data and the
 * dependency-injection provider as service parameters. The service provider is then wrapped in a
 * ProvidedBuildReporter. That same wrapper is given to every BuildReporterAwareTask and stored in
 * the "build-reporter" extension. All callers therefore reach the one service instance named after
 * BuildInfoReporterService.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

internal class SetupExecutionPhaseBuildReporter {
    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): ProvidedBuildReporter {
        val buildReporterProvider = getBuildReporterProvider(
            dependencyInjectionProvider,
            project,
            systemWrapper,
            variantConfigurations,
            buildIdProvider,
            gradlePhaseInfo
        )
        // configureEach also covers BuildReporterAwareTask instances registered after this call,
        // so tasks added later still get the reporter.
        configureBuildReporterTasks(project, buildReporterProvider)
        // extensions.create fails if the name already exists, so invoke is expected to run at most
        // once per project.
        setBuildReporterExtension(project, buildReporterProvider)
        return buildReporterProvider
    }

    private fun getBuildReporterProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): ProvidedBuildReporter {
        val providers = project.providers
        // The static data is handed on as a Provider rather than as a resolved value, and the
        // service parameter is bound to that provider.
        val staticDataProvider = BuildStaticDataCollector.collect(
            project,
            providers,
            systemWrapper,
            variantConfigurations,
            buildIdProvider
        )
        val buildServiceProvider = generateBuildServiceProvider(
            dependencyInjectionProvider, project, staticDataProvider,
            gradlePhaseInfo
        )
        return ProvidedBuildReporter(buildServiceProvider)
    }

    /**
     * Registers a build service that will handle collecting and sending build data.
     */
    @Suppress("UNCHECKED_CAST")
    private fun generateBuildServiceProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        staticData: Provider<BuildStaticData>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): Provider<BuildInfoReporterService> {
        // Registration is keyed by the class name, so if the service is already registered, the
        // existing registration is returned and this parameter block does not run.
        val provider = project.gradle.sharedServices.registerIfAbsent(
            BuildInfoReporterService::class.java.name,
            BuildInfoReporterService::class.java
        ) { spec ->
            spec.parameters { parameters ->
                parameters.getIsCollectBuildDataDisabled().set(project.isCollectBuildDataDisabled())
                parameters.getIsTesting().set(project.isTestCheckpointsEnabled())
                parameters.buildStaticData.set(staticData)
                parameters.dependencyInjectionProvider.set(
                    dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>
                )
                // The map is lazy, so the configuration-phase flag is only read when the parameter
                // value is resolved.
                parameters.getDidGradleConfigurationPhaseRan().set(gradlePhaseInfo.map { it.didConfigurationPhaseRan() })
            }
        }
        val buildEventsListenerRegistry =
            project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java).buildEventsListenerRegistry
        // If the registry is null, no task-completion listener is added, but the provider is still
        // returned and used by tasks and the extension.
        buildEventsListenerRegistry?.onTaskCompletion(provider)
        return provider
    }

    @Suppress("UNCHECKED_CAST")
    private fun configureBuildReporterTasks(project: Project, buildReporter: ProvidedBuildReporter) {
        // Declaring usesService lets Gradle track which tasks depend on the shared service; the
        // cast works because the delegate was built from the registered service provider.
        project.tasks.withType(BuildReporterAwareTask::class.java).configureEach { task ->
            task.usesService(buildReporter.delegate as Provider<BuildInfoReporterService>)
            task.buildReporter.set(buildReporter)
        }
    }

    private fun setBuildReporterExtension(
        project: Project,
        buildReporter: ProvidedBuildReporter
    ) {
        val buildReporterExtension = project.extensions.create(
            "build-reporter",
            BuildReporterExtension::class.java,
            project.objects,
        )
        buildReporterExtension.buildReporter.set(buildReporter)
    }
}

/*
 * Registers one shared dependency injection build service and wires it into every task that
 * implements DependencyInjectionAware. The invoke operator turns the given Config into parameter
 * objects and registers the service with them. It then configures matching tasks lazily and
 * returns the service provider to the caller. Registration uses registerIfAbsent under the service
 * class name. A later call in the same build therefore gets the first registration back, with its
 * parameters and not the new ones.
 */
package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildServiceSpec

/**
 * Sets up [DependencyInjectionProvider] instances for the rest of the plugin to use.
 */
class SetupDependencyInjectionProvider(
    private val logger: Logger<SetupDependencyInjectionProvider> =
        Logger.newLogger(SetupDependencyInjectionProvider::class.java),
) {

    /**
     * Sets up [DependencyInjectionProvider] instances for the rest of the plugin to use.
     */
    operator fun invoke(project: Project, config: Config): Provider<out DependencyInjectionProvider> {
        logger.debug("Creating dependency injection provider that will be used for all tasks")

        val params = buildDependencyInjectionParams(config)

        val dependencyInjectionProvider = generateDependencyInjectionProviderBuildService(project, *params)
        configureDependencyInjectionProviderTasks(project, dependencyInjectionProvider)

        return dependencyInjectionProvider
    }

    /**
     * Configures the dependency injection provider for each [DependencyInjectionAware] task.
     */
    private fun configureDependencyInjectionProviderTasks(
        project: Project,
        dependencyInjectionProvider: Provider<DependencyInjectionProviderBuildService>,
    ) {
        // configureEach covers tasks already registered and those added later. It runs only when a
        // task is realized, so tasks that are never created are never configured.
        project.tasks.withType(DependencyInjectionAware::class.java).configureEach { task ->
            logger.debug("Successfully created dependency injection provider")
            // Declaring the service use tells Gradle this task needs the service, so Gradle keeps
            // it alive for the task.
            task.usesService(dependencyInjectionProvider)
            configureDependencyInjectionProviderTask(task, dependencyInjectionProvider)
            logger.debug("Dependency injection provider successfully configured")
        }
    }

    /**
     * Configures an instance of [DependencyInjectionProvider] for a task.
     */
    private fun configureDependencyInjectionProviderTask(
        task: DependencyInjectionAware,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
    ) {
        logger.debug("Configuring dependency injection provider for task=${task.name}")

        val targetProperty = task.dependencyInjectionProvider
        targetProperty.set(dependencyInjectionProvider)
        // After its first read the property's value is fixed, and disallowChanges makes any later
        // set fail, so the task keeps this service.
        targetProperty.finalizeValueOnRead()
        targetProperty.disallowChanges()
    }

    /**
     * Generates a [DependencyInjectionProviderBuildService] unique to the [project] and returns a [Provider] for it.
     */
    private fun generateDependencyInjectionProviderBuildService(
        project: Project,
        vararg dependencyInjectionParams: DependencyInjectionParams,
    ): Provider<DependencyInjectionProviderBuildService> =
        project.gradle.sharedServices.registerIfAbsent(
            DependencyInjectionProviderBuildService::class.java.name,
            DependencyInjectionProviderBuildService::class.java,
            Action<BuildServiceSpec<DependencyInjectionProviderBuildService.Params>> { serviceSpec ->
                serviceSpec.parameters { params ->
                    params.dependencyInjectionParams.set(dependencyInjectionParams.asIterable())
                }
            },
        )
}

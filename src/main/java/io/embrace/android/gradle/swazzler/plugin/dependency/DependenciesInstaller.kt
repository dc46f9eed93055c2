/*
 * Wires automatic Embrace dependency installation into the "implementation" configuration.
 * installDependencies attaches InstallDependenciesAction, which defers to DependencySetAction
 * before resolution. That action first adds the core SDK through installEmbraceCoreSdk, unless it
 * is already declared, then registers the metadata rules with the resulting core version. Nothing
 * is hooked when disableDependencyInjection is true.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.DependencySet

/**
 * Default registrars; each adds its Embrace artifact when its third-party module appears in the
 * dependency graph.
 */
val installStrategies = setOf<InstallDependencyStrategyRegistrar>(
    OkHttpInstallDependencyStrategy.Registrar,
    FcmInstallDependencyStrategy.Registrar,
    JetpackComposeDependencyStrategy.Registrar
)

fun Project.installDependencies(
    installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar> = installStrategies
) {
    val embraceExtensionInternal = extensions.getByType(EmbraceExtensionInternal::class.java)

    // Checked before any hook is attached, so when true not even the core SDK is added.
    if (embraceExtensionInternal.disableDependencyInjection.get()) {
        logger.info("Embrace dependencies will not be automatically installed because dependency injection is disabled.")
        return
    }

    configurations.named("implementation").configure(
        InstallDependenciesAction(
            this,
            installDependenciesStrategies,
            embraceExtensionInternal
        )
    )
}

/**
 * Hooks into the dependencies of the configuration before they are resolved.
 */
internal class InstallDependenciesAction(
    internal val project: Project,
    internal val installDependenciesStrategies: Set<InstallDependencyStrategyRegistrar>,
    internal val embraceExtensionInternal: EmbraceExtensionInternal
) : Action<Configuration> {

    /**
     * withDependencies runs the action before the configuration first takes part in dependency
     * resolution, so added dependencies are still accepted.
     */
    override fun execute(configuration: Configuration) {
        configuration.withDependencies(DependencySetAction(this))
    }
}

internal fun Project.installEmbraceCoreSdk(
    nonResolvedDependencies: DependencySet
): EmbraceDependencyMetadata {
    // Version of a declared dependency matching the core SDK's group and artefact, or null when
    // none is declared.
    val embraceCoreSdkVersionAlreadyInstalled = findInstalledEmbraceSdk(nonResolvedDependencies)

    // Null or blank adds Core("0.9.0"); a declared core at version 1.2.3 instead yields
    // Core("1.2.3"), and nothing is added.
    return if (embraceCoreSdkVersionAlreadyInstalled.isNullOrBlank()) {
        logger.info("Installing embrace-android-sdk dependency")
        val core = EmbraceDependencyMetadata.Core("0.9.0")
        nonResolvedDependencies.add(dependencies.create(core.gradleShortNomenclature()))
        logger.info("${core.gradleShortNomenclature()} successfully installed")
        core
    } else {
        logger.info("embrace-android-sdk will not be automatically installed because it has already been added with version=$embraceCoreSdkVersionAlreadyInstalled")
        logger.debug("If any other embrace dependency gets installed will use version=$embraceCoreSdkVersionAlreadyInstalled")
        EmbraceDependencyMetadata.Core(embraceCoreSdkVersionAlreadyInstalled)
    }
}

/**
 * Core() carries an empty version and serves only for its group and artefact; the first matching
 * dependency's version is returned.
 */
private fun findInstalledEmbraceSdk(dependencySet: DependencySet) = dependencySet.firstOrNull { dependency ->
    EmbraceDependencyMetadata.Core().run { dependency.group == group && dependency.name == artefact }
}?.version

/*
 * Registers every install strategy with Gradle's component metadata handler and hands each one the
 * core SDK version, so added Embrace artifacts match the core SDK.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.Action
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

internal class ComponentsAction(
    private val parent: DependencySetAction,
    private val installedEmbraceCoreSdk: EmbraceDependencyMetadata
) : Action<ComponentMetadataHandler> {

    override fun execute(handler: ComponentMetadataHandler) {
        parent.parent.installDependenciesStrategies.forEach {
            // The Compose registrar is the companion object, so its class is compared; it is
            // skipped only when disableComposeDependencyInjection is true.
            if (it::class.java == JetpackComposeDependencyStrategy.Registrar::class.java &&
                parent.parent.embraceExtensionInternal.disableComposeDependencyInjection.get()
            ) {
                return@forEach
            }
            it.register(handler, installedEmbraceCoreSdk.version)
            parent.parent.project.logger.debug("Dependency install strategy ${it::class.java} successfully registered")
        }
    }
}

/*
 * Forwards the compose dependency-injection switch from SwazzlerExtension to the internal
 * extension unchanged. No smart default is applied, unlike the smart counterpart that handles
 * disableDependencyInjection.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Action

/**
 * Wires project configuration to [EmbraceExtensionInternal].
 */
internal class ProjectNotSmartConfigurationToEmbraceExtensionInternal(
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableComposeDependencyInjection.set(swazzlerExtension.disableComposeDependencyInjection)
    }
}

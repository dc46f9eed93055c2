/*
 * Derives the internal extension's disableDependencyInjection from SwazzlerExtension, falling back
 * to a project-based smart default when the user left injection enabled. The value is wrapped in
 * project.provider, so the decision and its debug logging happen when the property is queried, not
 * when this action runs.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Wires project configuration to [EmbraceExtensionInternal].
 */
class ProjectSmartConfigurationToEmbraceExtensionInternal(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(ProjectSmartConfigurationToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableDependencyInjection.set(
            project.provider {
                // Only an explicit false consults SmartDefaultsProvider. A true from the user is
                // kept, so the smart default can turn injection off but never back on.
                if (swazzlerExtension.disableDependencyInjection.get() == false) {
                    SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(
                        project
                    ).also {
                        if (it) {
                            logger.debug("Smart default changed disableDependencyInjection to true")
                        } else {
                            logger.debug("disableDependencyInjection value is false")
                        }
                    }
                } else {
                    true.also {
                        logger.debug("disableDependencyInjection value is true ")
                    }
                }
            })
    }
}

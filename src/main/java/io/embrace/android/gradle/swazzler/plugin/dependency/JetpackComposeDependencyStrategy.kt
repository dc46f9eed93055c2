/*
 * Metadata rule for androidx.compose.ui:ui that adds embrace-android-compose at the core SDK's
 * version and accepts every ui version. ComponentsAction skips registering it when
 * disableComposeDependencyInjection is true.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

class JetpackComposeDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String,
) : BaseInstallDependencyStrategy() {
    companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, embraceDependencyVersion: String) {
            with(component) {
                // The single param becomes embraceDependencyVersion in the injected constructor.
                withModule("$COMPOSE_GROUP_ID:$COMPOSE_ARTIFACT_ID", JetpackComposeDependencyStrategy::class.java) {
                    it.params(embraceDependencyVersion)
                }
            }
        }
    }

    override fun isDependencySupported(version: String) = true

    override val embraceDependencyMetadata = EmbraceDependencyMetadata.JetpackCompose(embraceDependencyVersion)
}

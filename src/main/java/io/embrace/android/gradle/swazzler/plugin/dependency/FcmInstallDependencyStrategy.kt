/*
 * Metadata rule for firebase-messaging that adds embrace-android-fcm at the core SDK's version to
 * every variant, accepting every firebase-messaging version. The registrar passes that version
 * through params, which Gradle injects into the @Inject constructor.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

class FcmInstallDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String
) : BaseInstallDependencyStrategy() {
    companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, embraceDependencyVersion: String) {
            with(component) {
                // params must match the constructor's single String parameter in count and order.
                withModule("$FCM_GROUP_ID:$FCM_ARTIFACT_ID", FcmInstallDependencyStrategy::class.java) {
                    it.params(embraceDependencyVersion)
                }
            }
        }
    }

    override fun isDependencySupported(version: String) = true

    override val embraceDependencyMetadata = EmbraceDependencyMetadata.Fcm(embraceDependencyVersion)
}

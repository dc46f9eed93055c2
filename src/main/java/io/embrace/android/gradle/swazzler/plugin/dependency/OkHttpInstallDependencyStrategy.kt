/*
 * Registers a Gradle component metadata rule for the module named by OKHTTP3_GROUP_ID and
 * OKHTTP3_ARTIFACT_ID, and the rule treats any version that does not fully match
 * OKHTTP3_VERSION_UNSUPPORTED as supported.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import javax.inject.Inject
import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

internal class OkHttpInstallDependencyStrategy
@Inject
constructor(embraceDependencyVersion: String) : BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata: EmbraceDependencyMetadata.OkHttp =
        EmbraceDependencyMetadata.OkHttp(embraceDependencyVersion)

    override fun isDependencySupported(version: String): Boolean =
        !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches()

    companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(component: ComponentMetadataHandler, embraceDependencyVersion: String) {
            component.withModule(
                    "$OKHTTP3_GROUP_ID:$OKHTTP3_ARTIFACT_ID", OkHttpInstallDependencyStrategy::class.java) {
                // params hands the version to Gradle, which passes it to the @Inject constructor
                // when it instantiates this rule class.
                it.params(embraceDependencyVersion)
            }
        }
    }
}

/*
 * Implemented by each strategy's companion object to attach its metadata rule for a given core SDK
 * version.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

interface InstallDependencyStrategyRegistrar {
    fun register(component: ComponentMetadataHandler, embraceDependencyVersion: String)
}

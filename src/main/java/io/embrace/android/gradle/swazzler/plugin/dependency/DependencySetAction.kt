/*
 * Runs on the implementation dependency set: it settles the core SDK first, then registers
 * metadata rules with that core version, since every strategy needs it.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.Action
import org.gradle.api.artifacts.DependencySet

/**
 * Entry point to understand what we need to install
 */
internal class DependencySetAction(
    internal val parent: InstallDependenciesAction
) : Action<DependencySet> {

    override fun execute(set: DependencySet) {
        val installedEmbraceCoreSdk = parent.project.installEmbraceCoreSdk(set)
        parent.project.dependencies.components(ComponentsAction(this, installedEmbraceCoreSdk))
    }
}

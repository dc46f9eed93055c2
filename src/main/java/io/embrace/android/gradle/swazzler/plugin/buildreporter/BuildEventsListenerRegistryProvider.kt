package io.embrace.android.gradle.swazzler.plugin.buildreporter

import javax.inject.Inject

import org.gradle.build.event.BuildEventsListenerRegistry

/**
 * Gives access to an injected [BuildEventsListenerRegistry].
 */
interface BuildEventsListenerRegistryProvider {
    /**
     * Registry injected by Gradle.
     */
    @get:Inject
    val buildEventsListenerRegistry: BuildEventsListenerRegistry
}

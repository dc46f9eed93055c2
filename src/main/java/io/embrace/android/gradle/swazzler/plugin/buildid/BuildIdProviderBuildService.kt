/*
 * Hands out build ids through a shared service object that creates a DefaultBuildIdProvider
 * delegate on first use and forwards every later lookup to it. Both accessors are synchronized on
 * the service instance, so two threads arriving together still end up sharing one delegate and one
 * id map.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import com.google.common.annotations.VisibleForTesting

import java.util.concurrent.ConcurrentHashMap

import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * [Gradle Build Service](https://docs.gradle.org/current/javadoc/org/gradle/api/services/BuildService.html)
 * that provides and stores buildIDs.
 */
abstract class BuildIdProviderBuildService : BuildIdProvider, BuildService<BuildServiceParameters.None>, AutoCloseable {

    /**
     * Assigned only inside the two synchronized accessors below, which check isInitialized first,
     * so no other member reads it before it is set.
     */
    private lateinit var delegate: DefaultBuildIdProvider

    @Synchronized
    override fun getBuildIdFor(variantName: String): String =
        if (::delegate.isInitialized) {
            delegate.getBuildIdFor(variantName)
        } else {
            delegate = initializeDelegateBuildIdProvider()
            delegate.getBuildIdFor(variantName)
        }

    override val allBuildIds: ConcurrentHashMap<String, String>
        @Synchronized get() =
            if (::delegate.isInitialized) {
                delegate.allBuildIds
            } else {
                delegate = initializeDelegateBuildIdProvider()
                delegate.allBuildIds
            }

    /**
     * Overridable so a test subclass can swap in its own delegate; with the isInitialized guards
     * it runs at most once per service instance.
     */
    @VisibleForTesting
    protected open fun initializeDelegateBuildIdProvider() = DefaultBuildIdProvider()

    override fun close(): Unit = Unit
}

/*
 * Exposes a DefaultSentryLogger as a Gradle shared build service. Gradle creates the service with
 * its parameters, and it tags any static build data at startup. It forwards every SentryLogger
 * call to its single delegate and closes that delegate when Gradle closes the service.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.SentryLevel
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

abstract class SentryLoggerBuildService : BuildService<SentryLoggerBuildService.Params>, SentryLogger, AutoCloseable {

    interface Params : BuildServiceParameters {
        val buildStaticData: Property<BuildStaticData>
    }

    /**
     * This is declared before init so that it exists when init calls addStaticDataTags, because
     * Kotlin runs property initializers and init blocks in source order.
     */
    private val delegate = DefaultSentryLogger()

    init {
        // When no static data was given, no static tags are set.
        parameters.buildStaticData.orNull?.let {
            addStaticDataTags(it)
        }
    }

    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        delegate.addStaticDataTags(buildStaticData)
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        delegate.setAppSentryTags(apiToken, appId, variant)
    }

    override fun addBreadcrumb(message: String) {
        delegate.addBreadcrumb(message)
    }

    override fun sendException(throwable: Throwable) {
        delegate.sendException(throwable)
    }

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) {
        delegate.sendEvent(level, message, appId, swazzlerVersion, variant)
    }

    override fun close() {
        delegate.close()
    }
}

/*
 * Forwards each SentryLogger call to the logger held by a Gradle provider. The provider is read on
 * every call, so the logger is only obtained once a method runs.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.sentry.SentryLevel
import org.gradle.api.provider.Provider

/**
 * A [SentryLogger] service that is compatibility view on top of a Gradle build service.
 */
class ProvidedSentryLogger(
    val delegate: Provider<out SentryLogger>
) : SentryLogger {
    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        // Provider.get() throws when the provider has no value, so the provider must be set before
        // any call.
        delegate.get().addStaticDataTags(buildStaticData)
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        delegate.get().setAppSentryTags(apiToken, appId, variant)
    }

    override fun addBreadcrumb(message: String) {
        delegate.get().addBreadcrumb(message)
    }

    override fun sendException(throwable: Throwable) {
        // Only this method passes the provider through
        // GradleCompatibilityHelper.forUseAtConfigurationTime before reading it; the others call
        // get() directly.
        GradleCompatibilityHelper
            .forUseAtConfigurationTime(delegate)
            .get()
            .sendException(throwable)
    }

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) {
        delegate.get().sendEvent(level, message, appId, swazzlerVersion, variant)
    }

    override fun close() {
        delegate.get().close()
    }
}

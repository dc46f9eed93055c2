/*
 * Defines the operations every Sentry logger offers. It also provides a default activateVariant
 * that combines setAppSentryTags with setting the Sentry user.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

/**
 * A log-able Sentry object that wraps the underlying static [Sentry] object.
 */
interface SentryLogger {
    fun addStaticDataTags(buildStaticData: BuildStaticData)

    fun setAppSentryTags(
        apiToken: String,
        appId: String,
        variant: String
    )

    fun addBreadcrumb(message: String)

    fun sendException(throwable: Throwable)

    fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    )

    fun activateVariant(sentryVariantData: SentryVariantData?) {
        // A null argument does nothing, leaving earlier tags and the user in place.
        sentryVariantData?.let {
            setAppSentryTags(
                sentryVariantData.apiToken,
                sentryVariantData.appId,
                sentryVariantData.variantName
            )

            // The user goes straight to the static client rather than through the implementing
            // class, with the app id as its id.
            Sentry.setUser(
                User().apply {
                    id = sentryVariantData.appId
                }
            )
        }
    }

    fun close()
}

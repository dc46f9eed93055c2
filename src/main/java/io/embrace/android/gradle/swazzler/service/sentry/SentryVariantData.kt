/*
 * Carries the variant name, app id and API token that one variant reports with.
 */
package io.embrace.android.gradle.swazzler.service.sentry

data class SentryVariantData(
    val variantName: String,
    val appId: String,
    val apiToken: String
)

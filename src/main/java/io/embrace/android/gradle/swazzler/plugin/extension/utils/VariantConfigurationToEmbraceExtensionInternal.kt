/*
 * Binds a variant's identity and SDK settings from a lazily supplied VariantConfiguration onto the
 * extension. The API token goes on the extension itself. App ID, SDK config, Unity config and
 * Sentry data go on the variant entry that the base class guarantees.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Wires variant configuration to [EmbraceExtensionInternal].
 */
internal class VariantConfigurationToEmbraceExtensionInternal(
    variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // apiToken is set on the shared extension, not on the variant entry. When several variants
        // run this action, the last one to run decides which configuration the token maps from.
        extension.apiToken.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.apiToken }
        )
        extension.variants.named(variantName).configure {
            it.appId.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.appId }
            )
            it.sdkConfig.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.sdkConfig }
            )
            it.unityConfig.set(
                GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.unityConfig }
            )
            // SentryVariantData is built only when variantName, appId and apiToken are all
            // non-null. Returning null from Provider.map leaves the property with no value. For
            // example, a configuration with an appId but no apiToken yields no Sentry data.
            it.sentryVariantData.set(
                variantConfigurationProvider.map { data ->
                    if (data.appId != null && data.apiToken != null && data.variantName != null) {
                        SentryVariantData(
                            data.variantName,
                            data.appId,
                            data.apiToken
                        )
                    } else {
                        null
                    }
                }
            )
        }
    }
}

/*
 * Points a variant's buildId property at a value derived from a shared BuildIdProvider provider,
 * keyed by this variant's name. The base class makes sure the variant entry exists before this
 * runs.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * Wires a provider for the build ID of a variant to [EmbraceExtensionInternal].
 */
internal class BuildIdToEmbraceExtensionInternal(
    variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        extension.variants.named(variantName).configure {
            // getBuildIdFor is called inside the mapping lambda with the outer variantName. Each
            // variant's entry therefore reads its own build ID from the same BuildIdProvider.
            it.buildId.set(
                GradleCompatibilityHelper.map(buildIdProvider, providerFactory) {
                    it.getBuildIdFor(variantName)
                })
        }
    }
}

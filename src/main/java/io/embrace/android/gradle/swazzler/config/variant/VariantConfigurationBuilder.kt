/*
 * Subclasses supply buildProvider, and buildVariantConfiguration wraps it with debug logging and a
 * presence check, so callers get back a provider that held a value when checked, or a
 * SwazzlerException naming the variant.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.gradle.api.provider.Provider

/**
 * Abstract builder class for [VariantConfiguration]s.
 */
abstract class VariantConfigurationBuilder {

    private val logger = Logger.newLogger(VariantConfigurationBuilder::class.java)

    fun buildVariantConfiguration(variant: ApplicationVariant): Provider<VariantConfiguration> {
        logger.debug("About to build VariantConfiguration")
        val provider = buildProvider(variant)
        // Checking isPresent here makes an empty provider fail now, with the variant named, rather
        // than wherever its value is later read.
        if (!provider.isPresent) {
            val errorMessage = "Unable to build VariantConfiguration for variant=${variant.name}"
            logger.error(errorMessage)
            throw SwazzlerException(errorMessage)
        }
        logger.debug("VariantConfiguration successfully built for variant=${variant.name}")
        return provider
    }

    protected abstract fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration>

}

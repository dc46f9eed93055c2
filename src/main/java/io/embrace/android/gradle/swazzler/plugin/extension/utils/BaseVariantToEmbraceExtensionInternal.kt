/*
 * Makes sure the variants container of the extension has an entry for this variant before any
 * subclass wiring runs. execute looks the variant up, and on a miss it creates and initializes the
 * entry. It then hands off to setupVariant.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.model.ObjectFactory

/**
 * Base action to wire variants between project configuration and [EmbraceExtensionInternal].
 *
 * Ensures variants are always available in [EmbraceExtensionInternal].
 */
internal abstract class BaseVariantToEmbraceExtensionInternal(
    protected val variantName: String,
    private val objectFactory: ObjectFactory
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(BaseVariantToEmbraceExtensionInternal::class.java)

    /**
     * Final, so every subclass goes through the existence check first. That lets setupVariant
     * implementations call variants.named(variantName) without catching the missing-variant
     * exception.
     */
    final override fun execute(extension: EmbraceExtensionInternal) {
        try {
            extension.variants.named(variantName)
        } catch (e: UnknownDomainObjectException) {
            logger.debug("Variant extension for variant=$variantName does not exist. Creating it")
            // initialize receives the ObjectFactory here, before setupVariant runs and sets the
            // new entry's properties.
            extension.variants.create(variantName).initialize(objectFactory)
            logger.debug("Variant extension for variant=$variantName initialized")
        }
        logger.debug("Setting up extension.")
        setupVariant(extension)
    }

    abstract fun setupVariant(extension: EmbraceExtensionInternal)
}

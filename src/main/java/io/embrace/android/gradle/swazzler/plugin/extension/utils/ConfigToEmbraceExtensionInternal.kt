/*
 * Copies the symbol store host URL from Config onto the extension. The value is project-wide with
 * no per-variant lookup, so no variant entry is involved.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action

/**
 * Wires configuration that is always known to the extension properties.
 */
internal class ConfigToEmbraceExtensionInternal(
    private val config: Config
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        extension.symbolStoreHostUrl.set(config.symbolStoreHostUrl)
    }
}

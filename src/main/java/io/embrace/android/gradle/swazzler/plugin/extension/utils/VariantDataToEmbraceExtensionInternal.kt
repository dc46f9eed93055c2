/*
 * Copies a variant's flavor, build type, version name, directory name and debuggable flag onto its
 * extension entry. It also derives where Embrace's generated resources for that variant go under
 * the build directory.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider

/**
 * Wires variant data to [EmbraceExtensionInternal].
 */
internal class VariantDataToEmbraceExtensionInternal(
    variantName: String,
    val variantData: AndroidCompactedVariantData,
    private val buildDir: Provider<Directory>,
    objectFactory: ObjectFactory
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        extension.variants.named(variantName).configure {
            it.flavorName.set(variantData.flavorName)
            it.buildTypeName.set(variantData.buildTypeName)
            it.versionName.set(variantData.versionName)
            it.dirName.set(variantData.dirName)
            it.isBuildTypeDebuggable.set(variantData.isBuildTypeDebuggable)
            // Mapped from buildDir, so the path follows the build directory lazily. For example, a
            // dirName of freeDebug gives <buildDir>/generated/embrace/res/freeDebug.
            it.embraceBuildGeneratedResourcesPath
                .set(buildDir.map { it.dir("generated/embrace/res/${variantData.dirName}") })
        }
    }
}

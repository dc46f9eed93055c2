/*
 * A Serializable copy of the AGP variant values the plugin uses. The from factory copies them
 * field by field, so the data can be kept or serialized without holding the variant object itself.
 */
package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.gradle.api.ApplicationVariant
import java.io.Serializable

/**
 * The few values of an Android variant that the plugin needs, detached from AGP's variant object.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String,
    val buildTypeName: String,
    val versionName: String?,
    val dirName: String,
    val isBuildTypeDebuggable: Boolean
) : Serializable {
    companion object {
        /**
         * JvmStatic lets Java callers write AndroidCompactedVariantData.from(variant) without
         * going through Companion.
         */
        @JvmStatic
        fun from(variant: ApplicationVariant) = AndroidCompactedVariantData(
            name = variant.name,
            flavorName = variant.flavorName,
            buildTypeName = variant.buildType.name,
            versionName = variant.versionName,
            dirName = variant.dirName,
            isBuildTypeDebuggable = variant.buildType.isDebuggable
        )
    }
}

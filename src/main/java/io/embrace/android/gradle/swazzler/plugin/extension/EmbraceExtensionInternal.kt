/*
 * Holds Gradle properties that the plugin computes, split between project-wide values set directly
 * on this extension and per-variant values kept in VariantExtension entries of the variants
 * container. Both variants and every VariantExtension property are lateinit. Each must be
 * assigned, and for a variant that means calling initialize, before any read or write, or Kotlin
 * throws UninitializedPropertyAccessException.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.ProjectType
import javax.inject.Inject
import org.gradle.api.Named
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

internal const val EXTENSION_EMBRACE_INTERNAL = "embrace-internal"

/**
 * Values the plugin works out per project and per variant, read by its tasks.
 */
open class EmbraceExtensionInternal(objectFactory: ObjectFactory) {
    /**
     * Properties made by ObjectFactory start with no value, so calling get() on one before it is
     * set fails. Use getOrNull or isPresent where the value may be missing.
     */
    val apiToken: Property<String> = objectFactory.property(String::class.java)
    val ndkEnabled: Property<Boolean> = objectFactory.property(Boolean::class.java)
    val projectType: Property<ProjectType> = objectFactory.property(ProjectType::class.java)
    val unitySymbolsDir: Property<UnitySymbolsDir> = objectFactory.property(UnitySymbolsDir::class.java)
    val symbolStoreHostUrl: Property<String> = objectFactory.property(String::class.java)
    val disableDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)
    val disableComposeDependencyInjection: Property<Boolean> = objectFactory.property(Boolean::class.java)

    lateinit var variants: NamedDomainObjectContainer<VariantExtension>

    /**
     * One variant's values; its properties exist once [initialize] has run.
     */
    open class VariantExtension @Inject constructor(private val name: String) : Named {
        // The container keys entries by this name, so it must stay fixed for the object's
        // lifetime.
        override fun getName() = name

        lateinit var appId: Property<String>
        lateinit var buildId: Property<String>
        lateinit var sdkConfig: Property<String>
        lateinit var unityConfig: Property<UnityConfig>
        lateinit var sentryVariantData: Property<SentryVariantData>
        lateinit var flavorName: Property<String>
        lateinit var buildTypeName: Property<String>
        lateinit var versionName: Property<String>
        lateinit var dirName: Property<String>
        lateinit var isBuildTypeDebuggable: Property<Boolean>
        lateinit var embraceBuildGeneratedResourcesPath: DirectoryProperty

        // Creates new, empty properties on every call, so calling it again discards any values
        // already set on this variant.
        fun initialize(objectFactory: ObjectFactory) {
            appId = objectFactory.property(String::class.java)
            buildId = objectFactory.property(String::class.java)
            sdkConfig = objectFactory.property(String::class.java)
            unityConfig = objectFactory.property(UnityConfig::class.java)
            sentryVariantData = objectFactory.property(SentryVariantData::class.java)
            flavorName = objectFactory.property(String::class.java)
            buildTypeName = objectFactory.property(String::class.java)
            versionName = objectFactory.property(String::class.java)
            dirName = objectFactory.property(String::class.java)
            isBuildTypeDebuggable = objectFactory.property(Boolean::class.java)
            // A DirectoryProperty rather than a plain Property, so the value is a Gradle Directory
            // and not a path string.
            embraceBuildGeneratedResourcesPath = objectFactory.directoryProperty()
        }
    }
}

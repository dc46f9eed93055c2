package io.embrace.android.gradle.swazzler.plugin.extension

import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

/**
 * The `swazzler { }` block of a build script.
 */
open class SwazzlerExtension(project: Project) {
    private val objects = project.objects

    val instrumentOnClick: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val instrumentOnLongClick: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val instrumentWebview: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val instrumentOkHttp: Property<Boolean> = objects.property(Boolean::class.java).convention(true)
    val instrumentFirebaseMessaging: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    /**
     * Classes (fully qualified names, or a prefix ending in '*') that are never instrumented.
     */
    val classSkipList: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())

    /**
     * Variants whose classes are not instrumented.
     */
    val swazzlingDisabledVariants: ListProperty<String> = objects.listProperty(String::class.java).convention(emptyList())

    val forceIncrementalOverwrite: Property<Boolean> = objects.property(Boolean::class.java).convention(false)
    val encodeExtractedFileNames: Property<Boolean> = objects.property(Boolean::class.java).convention(false)
    val disableDependencyInjection: Property<Boolean> = objects.property(Boolean::class.java).convention(false)
    val disableComposeDependencyInjection: Property<Boolean> = objects.property(Boolean::class.java).convention(false)
    val disableRNBundleRetriever: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /**
     * Folder, relative to the root project, with one sub folder of .so files per architecture.
     */
    val customSymbolsDirectory: Property<String> = objects.property(String::class.java).convention("")

    fun isSwazzlingDisabled(variantName: String): Boolean = swazzlingDisabledVariants.get().contains(variantName)
}

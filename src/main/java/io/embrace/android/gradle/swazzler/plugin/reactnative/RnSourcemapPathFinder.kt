package io.embrace.android.gradle.swazzler.plugin.reactnative

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskContainer

private const val DEFAULT_BUNDLE_ASSET_NAME = "index.android.bundle"

/**
 * Paths React Native's Android build uses for the JS bundle and its source map, taking the
 * `react` extra property's values where it gives them.
 */
class RnSourcemapPathFinder(private val reactExtension: Map<String, Any>?) {

    private val bundleAssetName: String
        get() = reactExtension?.get("bundleAssetName")?.toString() ?: DEFAULT_BUNDLE_ASSET_NAME

    /**
     * The bundle the variant's bundle<Variant>JsAndAssets task writes, relative to the project, or
     * its default place when that task gives no folder.
     */
    fun getBundleFile(variantName: String, tasks: TaskContainer, providers: ProviderFactory): Provider<String> =
        providers.provider {
            val bundleDir = reactExtension?.get("jsBundleDir${variantName.capitalize()}")?.toString()
                ?: tasks.findByName("bundle${variantName.capitalize()}JsAndAssets")?.let { task ->
                    task.outputs.files.files.firstOrNull { it.name == "react" || it.path.contains("assets/react") }?.path
                }
                ?: "build/generated/assets/react/$variantName"
            "$bundleDir/$bundleAssetName"
        }

    /**
     * Relative to the build folder.
     */
    fun getEmbraceSourcemapFile(): String = "generated/sourcemaps/embrace/$bundleAssetName.map"

    fun getReactNativeSourcemapFile(variantDirName: String): String =
        "generated/sourcemaps/react/$variantDirName/$bundleAssetName.map"

    fun getSourceMapJson(variantData: AndroidCompactedVariantData): String =
        "outputs/embrace/sourcemap/${variantData.dirName}/sourcemap.json"
}

/*
 * Fills an EmbraceExtensionInternal's projectType, unitySymbolsDir and ndkEnabled properties for
 * one Android variant, using lazy Gradle providers, so nothing is computed until a property is
 * queried. One shared provider finds the Unity symbols directory and derives the project type from
 * it. Two mapped providers split that pair into the two properties. The ndkEnabled provider reads
 * projectType back from the extension, so projectType has to be set before ndkEnabled is queried.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.embrace.android.gradle.swazzler.util.ProjectTypeVerifier
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import java.util.concurrent.Callable
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Transformer
import org.gradle.api.file.ProjectLayout
import org.gradle.api.provider.Provider

class VariantSmartConfigurationToEmbraceExtensionInternal(
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    private val variantInfo: AndroidCompactedVariantData,
    private val androidExtension: AppExtension,
    private val project: Project,
    private val sentryLogger: SentryLogger,
    private val swazzlerExtension: SwazzlerExtension
) : Action<EmbraceExtensionInternal> {

    private val logger: Logger<VariantSmartConfigurationToEmbraceExtensionInternal> =
        Logger.newLogger(VariantSmartConfigurationToEmbraceExtensionInternal::class.java)

    override fun execute(extension: EmbraceExtensionInternal) {
        // The directory and the project type are built in one callable because the type depends on
        // the directory result. The callable runs only when a mapped provider below is queried.
        val unitySymbolsDirProviderAndNativeProjectTypeProvider: Provider<Pair<UnitySymbolsDir?, ProjectType>> = project.provider(Callable<Pair<UnitySymbolsDir?, ProjectType>> {
            // When no variant configuration is present, a null UnityConfig is still passed on, so
            // symbols-dir lookup happens either way.
            val unityConfig: UnityConfig? = if (variantConfigurationProvider.isPresent) variantConfigurationProvider.get().unityConfig else null

            // The parent project (or the project itself when it has none) is the base for the symbolsDir calculation
            val rootProjectLayout: ProjectLayout = (project.parent ?: project).layout
            // The module's own directory is passed next to the root directory so the lookup can
            // resolve paths relative to either.
            val subProjectLayout: ProjectLayout = project.layout
            val unitySymbolsDir: UnitySymbolsDir? = UnitySymbolFilesManager.Factory.of(sentryLogger)
                .getSymbolsDir(rootProjectLayout.projectDirectory, subProjectLayout.projectDirectory, variantInfo, unityConfig)

            // A null unitySymbolsDir still gives a project type, which is decided from the Android
            // and swazzler extensions.
            val projectType: ProjectType = ProjectTypeVerifier.getProjectType(unitySymbolsDir, androidExtension, swazzlerExtension)

            Pair(unitySymbolsDir, projectType)
        })

        // Takes the second element of the pair, for example (dir, type) -> type.
        extension.projectType.set(GradleCompatibilityHelper.map(
            unitySymbolsDirProviderAndNativeProjectTypeProvider, project.providers,
            Transformer<ProjectType, Pair<UnitySymbolsDir?, ProjectType>> { input -> input.second }
        ))

        // Takes the first element, which may be null when no Unity symbols directory was found.
        extension.unitySymbolsDir.set(GradleCompatibilityHelper.map(
            unitySymbolsDirProviderAndNativeProjectTypeProvider, project.providers,
            Transformer<UnitySymbolsDir?, Pair<UnitySymbolsDir?, ProjectType>> { input -> input.first })
        )

        // An explicit customer value wins; only a missing configuration or a null ndkEnabled falls
        // through to the smart default.
        extension.ndkEnabled.set(project.provider(Callable {
            val isNdkEnabled: Boolean?
            if (variantConfigurationProvider.isPresent && variantConfigurationProvider.get().ndkEnabled != null) {
                isNdkEnabled = variantConfigurationProvider.get().ndkEnabled
                logger.debug("Ndk enabled has been set by the customer. NdkEnabled=$isNdkEnabled")
            } else {
                logger.debug("Ndk enabled has not been set by the customer. We will automatically decide if ndk is enabled.")
                // Querying projectType here triggers the shared callable above, so the symbols-dir
                // lookup runs as part of resolving ndkEnabled.
                isNdkEnabled = SmartDefaultsProvider.getNdkEnabledSmartDefault(extension.projectType.get())
                logger.debug("Automatic ndkEnabled=$isNdkEnabled")
            }
            isNdkEnabled
        }))
    }
}

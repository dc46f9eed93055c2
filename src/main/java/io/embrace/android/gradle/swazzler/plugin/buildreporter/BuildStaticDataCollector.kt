/*
 * Builds a lazy provider of BuildStaticData describing the Gradle invocation, JVM, operating
 * system, build environment and each configured variant. The start parameter and two Gradle
 * properties are read as soon as collect is called. System properties, environment variables,
 * variant configurations and build IDs are read only when the returned provider is queried.
 * getBuildEnvironment labels the environment by checking two installer and directory markers
 * first, then an IDE flag, then falling back to the command line.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.gradleProperty
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import io.embrace.android.gradle.swazzler.util.UuidUtils
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

private const val ENV_VAR_BUNDLE_IDENTIFIER_KEY = "__CFBundleIdentifier"

private const val ENV_VAR_BUNDLE_IDENTIFIER_VALUE = "com.unity3d.unityhub"

private const val ENV_VAR_LOGIN_SHELL = "LOGIN_SHELL"

private const val SYS_PROP_IDEA_ACTIVE = "idea.active"

private const val SYS_PROP_IDEA_PLATFORM = "idea.paths.selector"

private const val SYS_PROP_JDK_VERSION = "java.version"

private const val SYS_PROP_JRE_VERSION = "java.runtime.version"

private const val SYS_PROP_OS_ARCH = "os.arch"

private const val SYS_PROP_OS_NAME = "os.name"

private const val SYS_PROP_OS_VERSION = "os.version"

private const val SYS_PROP_USER_DIR = "user.dir"

private const val SYS_PROP_USER_DIR_UNITY_SUFFIX = "Temp/gradleOut/launcher"

/**
 * Collects [BuildStaticData] lazily: nothing is read until the returned provider is queried.
 */
internal object BuildStaticDataCollector {

    fun collect(
        project: Project,
        providers: ProviderFactory,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): Provider<BuildStaticData> {
        // These are read now, at collect time, so the lambda below captures plain values instead
        // of the Project.
        val startParameter = project.gradle.startParameter
        val agpCache = project.gradleProperty("android.enableBuildCache")
        val jvmArgs = project.gradleProperty("org.gradle.jvmargs")
        // Each evaluation runs the lambda again, so every get() produces a fresh metadataRequestId
        // UUID.
        return providers.provider {
            // Any value but a case-insensitive "true" makes isAgpCacheEnabled false, and missing
            // OS properties are dropped from operatingSystem rather than joined as null.
            BuildStaticData(
                metadataRequestId = UuidUtils.generateEmbraceUuid(),
                isBuildCacheEnabled = startParameter.isBuildCacheEnabled,
                isAgpCacheEnabled = agpCache.toBoolean(),
                isConfigCacheEnabled = startParameter.isConfigurationCacheRequested,
                userGradleCommand = startParameter.taskNames.joinToString(" "),
                isGradleParallelExecutionEnabled = startParameter.isParallelProjectExecutionEnabled,
                jvmArgs = jvmArgs,
                operatingSystem = listOfNotNull(
                    systemWrapper.getProperty(SYS_PROP_OS_NAME),
                    systemWrapper.getProperty(SYS_PROP_OS_VERSION),
                    systemWrapper.getProperty(SYS_PROP_OS_ARCH)
                ).joinToString(" "),
                buildEnvironment = getBuildEnvironment(systemWrapper),
                jreVersion = systemWrapper.getProperty(SYS_PROP_JRE_VERSION),
                jdkVersion = systemWrapper.getProperty(SYS_PROP_JDK_VERSION),
                variantsData = variantConfigurations.getOrElse(emptyList()).map {
                    // A variant with a null name gets a null buildId and never touches
                    // buildIdProvider, and no configured variants gives an empty list.
                    VariantStaticData(
                        variantName = it.variantName,
                        appId = it.appId,
                        buildId = it.variantName?.let { name -> buildIdProvider.get().getBuildIdFor(name) },
                        appVersion = it.variantVersion
                    )
                }
            )
        }
    }

    /**
     * Unity (the Hub, or the editor's own export folder), an IDE, or the command line.
     */
    fun getBuildEnvironment(systemWrapper: SystemWrapper): String {
        // Backslashes become slashes, so C:\proj\Temp\gradleOut\launcher still matches the suffix.
        val userDir = systemWrapper.getProperty(SYS_PROP_USER_DIR)?.replace('\\', '/')
        // The fallback appends LOGIN_SHELL when it is set, for example "Command line (/bin/zsh)".
        return when {
            // Either marker is enough, and this branch is tested before the IDE flag, so it wins
            // when both apply.
            systemWrapper.getenv(ENV_VAR_BUNDLE_IDENTIFIER_KEY) == ENV_VAR_BUNDLE_IDENTIFIER_VALUE ||
                userDir?.endsWith(SYS_PROP_USER_DIR_UNITY_SUFFIX) == true -> "Unity"
            // When the flag is "true", the path selector is returned verbatim, or "IDE" if it is
            // unset.
            systemWrapper.getProperty(SYS_PROP_IDEA_ACTIVE).toBoolean() ->
                systemWrapper.getProperty(SYS_PROP_IDEA_PLATFORM) ?: "IDE"
            else -> systemWrapper.getenv(ENV_VAR_LOGIN_SHELL)?.let { "Command line ($it)" } ?: "Command line"
        }
    }
}

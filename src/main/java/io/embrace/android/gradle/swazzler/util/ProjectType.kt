package io.embrace.android.gradle.swazzler.util

import com.android.build.gradle.AppExtension
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension

enum class ProjectType { UNITY, NATIVE, OTHER }

object ProjectTypeVerifier {

    /**
     * UNITY when Unity symbols were found; NATIVE when the app builds native code or names its own
     * symbols folder; OTHER otherwise.
     */
    fun getProjectType(
        unitySymbolsDir: UnitySymbolsDir?,
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension
    ): ProjectType = when {
        unitySymbolsDir != null -> ProjectType.UNITY
        androidExtension.externalNativeBuild.cmake.path != null ||
            androidExtension.externalNativeBuild.ndkBuild.path != null ||
            !swazzlerExtension.customSymbolsDirectory.orNull.isNullOrEmpty() -> ProjectType.NATIVE
        else -> ProjectType.OTHER
    }
}

/*
 * Names the Embrace artifacts and the third-party modules they pair with, and models an Embrace
 * artifact as group, artefact and version. All subclasses share the io.embrace group.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import java.io.Serializable
import java.util.regex.Pattern

/**
 * Together with COMPOSE_GROUP_ID, this forms the module notation the Compose registrar matches.
 */
internal const val COMPOSE_ARTIFACT_ID = "ui"

internal const val COMPOSE_GROUP_ID = "androidx.compose.ui"

private const val EMBRACE_COMPOSE_NAME = "embrace-android-compose"

private const val EMBRACE_CORE_SDK_NAME = "embrace-android-bug-shake"

private const val EMBRACE_FCM_NAME = "embrace-android-fcm"

private const val EMBRACE_OKHTTP_NAME = "embrace-android-okhttp3"

private const val EMBRACE_SDK_GROUP = "io.embrace"

internal const val FCM_ARTIFACT_ID = "firebase-messaging"

internal const val FCM_GROUP_ID = "com.google.firebase"

internal const val OKHTTP3_ARTIFACT_ID = "okhttp"

internal const val OKHTTP3_GROUP_ID = "com.squareup.okhttp3"

/**
 * okhttp versions the Embrace OkHttp artifact does not support: everything before 3.13.
 */
internal val OKHTTP3_VERSION_UNSUPPORTED: Pattern = Pattern.compile("^([12]|3\\.([0-9]|1[0-2]))(\\..*)?$")

/**
 * An Embrace artifact the plugin can add to a build.
 */
sealed class EmbraceDependencyMetadata(val group: String, val artefact: String, val version: String) : Serializable {

    // E.g. Core("0.9.0") gives "io.embrace:embrace-android-bug-shake:0.9.0".
    fun gradleShortNomenclature() = "$group:$artefact:$version"

    // The empty default version produces a notation ending in a colon; callers using Core() read
    // only group and artefact.
    class Core(version: String = "") : EmbraceDependencyMetadata(EMBRACE_SDK_GROUP, EMBRACE_CORE_SDK_NAME, version)
    class Fcm(version: String) : EmbraceDependencyMetadata(EMBRACE_SDK_GROUP, EMBRACE_FCM_NAME, version)
    class OkHttp(version: String) : EmbraceDependencyMetadata(EMBRACE_SDK_GROUP, EMBRACE_OKHTTP_NAME, version)
    class JetpackCompose(version: String) : EmbraceDependencyMetadata(EMBRACE_SDK_GROUP, EMBRACE_COMPOSE_NAME, version)
}

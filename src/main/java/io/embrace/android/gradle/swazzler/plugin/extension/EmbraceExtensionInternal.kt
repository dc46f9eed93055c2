package io.embrace.android.gradle.swazzler.plugin.extension

/**
 * Internal, so this name is visible only within this module.
 */
internal const val EXTENSION_EMBRACE_INTERNAL = "embrace-internal"

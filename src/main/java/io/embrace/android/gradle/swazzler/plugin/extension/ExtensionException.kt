/*
 * Signals extension errors as a SwazzlerException. The message and cause pass through unchanged
 * and either may be null.
 */
package io.embrace.android.gradle.swazzler.plugin.extension

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

internal class ExtensionException(message: String?, cause: Throwable?) :
    SwazzlerException(message, cause)

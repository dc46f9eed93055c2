/*
 * Unwraps a nullable value or throws NullPointerException with the given message.
 */
package io.embrace.android.gradle.swazzler.util

fun <T : Any> T?.checkNotNull(customErrorMessage: String = ""): T {
    return this ?: throw NullPointerException(customErrorMessage)
}

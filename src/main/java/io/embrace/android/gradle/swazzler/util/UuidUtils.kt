package io.embrace.android.gradle.swazzler.util

import java.util.UUID

object UuidUtils {
    fun generateEmbraceUuid(): String = UUID.randomUUID().toString()
}

/**
 * The innermost cause of this throwable, or the throwable itself when it has none.
 */
fun Throwable.findRootCause(): Throwable {
    var cause = this
    while (cause.cause != null && cause.cause !== cause) {
        cause = cause.cause!!
    }
    return cause
}

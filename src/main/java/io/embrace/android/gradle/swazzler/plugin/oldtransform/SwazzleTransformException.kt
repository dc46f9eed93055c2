/*
 * Deprecated exception type for the legacy transform, carrying a message and a cause.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

@Deprecated("")
class SwazzleTransformException(message: String, cause: Throwable) :
    SwazzlerException(message, cause)

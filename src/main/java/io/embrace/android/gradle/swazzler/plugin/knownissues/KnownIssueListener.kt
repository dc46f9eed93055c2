/*
 * Contract: match failure text, expose a name, act using the stored stack trace.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

internal abstract class KnownIssueListener {

    var originalStacktrace: String? = null

    abstract fun isKnownIssue(failure: String): Boolean

    abstract val name: String

    abstract fun performAction()
}

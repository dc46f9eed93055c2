/*
 * Recognises class-file version or record-related transform failures and reports them as a fatal
 * error. The error points to incorrect handling of multi-release jars and gives suggested
 * remedies.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

internal class MoshiIssue : KnownIssueListener() {

    override val name: String = "Moshi MultiRelease-jar Issue"

    /**
     * Either phrase matches, case-insensitively, anywhere in the failure text.
     */
    override fun isKnownIssue(failure: String): Boolean = failure.contains("Unsupported class file major version", ignoreCase = true) ||
        failure.contains("Record requires ASM", ignoreCase = true)

    override fun performAction() {
        // This always throws. The message is the trimmed guidance, a newline, and then the
        // originalStacktrace set by the caller.
        throw SwazzlerException(
            """
                AGP was unable to transform all jars correctly. This can be caused by a bug in older versions of AGP where multi-release JARs are handled incorrectly.
                Refer to https://issuetracker.google.com/issues/159151549 or https://issuetracker.google.com/issues/206655905
                Please follow any of these suggestions:
                	- upgrade Android Gradle Plugin to version 7.1.2 or greater. See https://developer.android.com/studio/releases/gradle-plugin#7-1-0 for release notes
                	- find any library that usees multi-release JARs and downgrade it to an older version if possible
                Stacktrace:
            """.trimIndent() + "\n" + originalStacktrace
        )
    }
}

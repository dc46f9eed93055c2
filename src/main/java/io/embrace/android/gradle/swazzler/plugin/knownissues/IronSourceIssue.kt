/*
 * Recognises one kind of build failure from its message text and turns it into a fatal error. The
 * error explains that it may come from classes whose names differ only in case, and it carries
 * remediation steps and the captured failure text.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

internal class IronSourceIssue : KnownIssueListener() {

    override val name: String = "IronSource Mediation SDK Issue"

    override fun isKnownIssue(failure: String): Boolean {
        // Both checks are case-insensitive substring matches, so either phrase alone anywhere in
        // the message counts as a match.
        return failure.contains("com.ironsource.mediationsdk", ignoreCase = true) ||
            failure.contains("actually defines class", ignoreCase = true)
    }

    override fun performAction() {
        // This never returns normally. Callers assign originalStacktrace first, as
        // KnownIssuesAction does, so the captured text is appended after the trimmed guidance.
        throw SwazzlerException(
            """
                Unable to transform all jars correctly. This can be caused by a library defining classes with names that only differ in case (e.g. m.class and M.class). Because of this, the build fails because of duplicated classes.
                Please follow any of these suggestions:
                	- set ASM as your default transform api by upgrading acme plugin to version 5.3.0 or greater (Recommended)
                		If you already match this requirement and the issue still persists, then check if the following property exists in your gradle.properties file. If so, then remove it:
                			embrace.useAsmTransformApi=false
                	- or add the following configuration to your build.gradle file: (https://plugin-docs.example/android/features/build-options/#encodeextractedfilenames-bool)
                		swazzler {
                			encodeExtractedFileNames = true
                		}
                Stacktrace:
            """.trimIndent() + "\n" + originalStacktrace
        )
    }
}

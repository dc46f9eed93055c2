/*
 * Wraps Gradle's own version type so plugin code can check the running Gradle against fixed
 * releases with isAtLeast and isBelow. Comparison goes to the wrapped value, and because CURRENT
 * is a class, each CURRENT() call builds a new wrapper around the running version.
 */
package io.embrace.android.gradle.swazzler.util

open class GradleVersion(internal val version: org.gradle.util.GradleVersion) : Comparable<GradleVersion> {

    override fun compareTo(other: GradleVersion): Int {
        return this.version.compareTo(other.version)
    }

    companion object {
        @JvmStatic
        fun isAtLeast(version: GradleVersion): Boolean {
            // For example, when Gradle 7.4 is running, comparing with GRADLE_7_4 gives equal, so
            // this returns true and isBelow returns false.
            return CURRENT() >= version
        }

        @JvmStatic
        fun isBelow(version: GradleVersion): Boolean {
            return !isAtLeast(version)
        }
    }

    class CURRENT : GradleVersion(org.gradle.util.GradleVersion.current())

    object GRADLE_6_2 : GradleVersion(org.gradle.util.GradleVersion.version("6.2"))
    object GRADLE_6_5 : GradleVersion(org.gradle.util.GradleVersion.version("6.5"))
    object GRADLE_6_6 : GradleVersion(org.gradle.util.GradleVersion.version("6.6"))
    object GRADLE_7_0 : GradleVersion(org.gradle.util.GradleVersion.version("7.0"))
    object GRADLE_7_4 : GradleVersion(org.gradle.util.GradleVersion.version("7.4"))
    object GRADLE_7_6 : GradleVersion(org.gradle.util.GradleVersion.version("7.6"))
    object GRADLE_8_0 : GradleVersion(org.gradle.util.GradleVersion.version("8.0"))
}

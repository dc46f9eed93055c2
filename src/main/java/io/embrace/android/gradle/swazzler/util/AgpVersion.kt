/*
 * Wraps an Android Gradle Plugin version string for numeric comparison, and exposes the running
 * plugin's version so callers can gate behaviour with isAtLeast.
 */
package io.embrace.android.gradle.swazzler.util

import com.android.Version

/**
 * An Android Gradle Plugin version, compared by its numeric parts ("7.4.2" > "7.2.0").
 */
open class AgpVersion(val version: String) : Comparable<AgpVersion> {

    /**
     * Only the first three parts count, and non-numeric parts become 0, so "7.2.0-alpha01"
     * compares equal to "7.2.0".
     */
    private val parts: List<Int> = version.split('.', '-').map { it.toIntOrNull() ?: 0 }.take(3)

    override fun compareTo(other: AgpVersion): Int =
        (0 until 3).map { parts.getOrElse(it) { 0 }.compareTo(other.parts.getOrElse(it) { 0 }) }
            .firstOrNull { it != 0 } ?: 0

    companion object {
        @JvmField
        val CURRENT = AgpVersion(Version.ANDROID_GRADLE_PLUGIN_VERSION)

        @JvmField
        val AGP_7_2_0 = AgpVersion("7.2.0")

        @JvmStatic
        fun isAtLeast(version: AgpVersion): Boolean = CURRENT >= version
    }
}

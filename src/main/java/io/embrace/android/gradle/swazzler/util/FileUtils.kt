/*
 * Recognises compiled class files by file name suffix alone, and the check is case-sensitive.
 */
package io.embrace.android.gradle.swazzler.util

object FileUtils {
    private const val CLASS_FILE_EXTENSION = ".class"

    @JvmStatic
    fun isClassFile(fileName: String): Boolean = fileName.endsWith(CLASS_FILE_EXTENSION)
}

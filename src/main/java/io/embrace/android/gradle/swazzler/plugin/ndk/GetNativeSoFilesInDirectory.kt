package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.Logger
import java.io.File

/**
 * Returns the .so files directly inside the passed in directory.
 * Returns null if the directory is null or cannot be listed.
 */
internal class GetNativeSoFilesInDirectory {
    fun invoke(dir: File?): Array<File>? {
        val logger = Logger.newLogger(GetNativeSoFilesInDirectory::class.java)

        logger.debug("Files found inside obj directory: ${dir?.listFiles()?.joinToString { it.path }}")

        // Only direct children whose names end in ".so" (case-sensitive) are kept; the result is
        // null when dir is null, is not a directory, or cannot be read.
        val soFilesFound = dir?.listFiles { _, name -> name.endsWith(".so") }

        logger.debug(".so files found: ${soFilesFound?.joinToString { it.path } ?: "No .so files found"}")

        return soFilesFound
    }
}

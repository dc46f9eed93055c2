/*
 * One compression step: takes a file and an output folder, and returns the compressed file or
 * null.
 */
package io.embrace.android.gradle.swazzler.util.compression

import java.io.File

interface FileCompressor {
    fun compress(inputFile: File, outputDirPath: String): File?
}

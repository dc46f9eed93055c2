/*
 * Compresses a file with Zstandard into a given folder under the same file name and returns the
 * new file. The folder is created when it is missing. An IOException during streaming is logged,
 * passed to both the sentry logger and the build reporter, and turned into a null result.
 */
package io.embrace.android.gradle.swazzler.util.compression

import com.github.luben.zstd.ZstdOutputStream

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

import org.gradle.api.provider.Property

/**
 * Both Property values are read only when compression fails, so they must be set before any
 * failure.
 */
class ZstdFileCompressor(
    private val sentryLoggerProperty: Property<SentryLogger>,
    private val buildReporterProperty: Property<BuildReporter>
) : FileCompressor {
    private val logger: Logger<ZstdFileCompressor> = Logger.newLogger(ZstdFileCompressor::class.java)

    override fun compress(inputFile: File, outputDirPath: String): File? {
        logger.debug("About to compress file=${inputFile.path} into=$outputDirPath")

        val outputDir = createOutputDir(outputDirPath)
        // The output keeps the input's name, so an existing file with that name in outputDir is
        // truncated and replaced.
        val outputFile = File(outputDir, inputFile.name)

        try {
            // Closing the streams through use writes out the compressed data before outputFile is
            // returned.
            ZstdOutputStream(FileOutputStream(outputFile)).use { zos ->
                FileInputStream(inputFile).use { input ->
                    val buffer = ByteArray(16 * 1024)
                    var len: Int
                    // read returns -1 at end of file. Each chunk read before that is passed
                    // through the compressing stream.
                    while (input.read(buffer).also { len = it } > -1) {
                        zos.write(buffer, 0, len)
                    }
                    logger.debug("File successfully compressed into: $outputDirPath.")
                }
            }
        } catch (e: IOException) {
            logger.error("File Compression Error.", e)
            sentryLoggerProperty.get().sendException(e)
            buildReporterProperty.get().onException(e)
            return null
        }
        return outputFile
    }

    private fun createOutputDir(outputDirPath: String): File {
        val outputDir = File(outputDirPath)
        if (!outputDir.exists()) {
            logger.debug("Output directory with path=${outputDir.path} does not exist, will make dirs.")
            outputDir.mkdirs()
        } else {
            logger.debug("Output directory with path=${outputDir.path} already exists.")
        }
        return outputDir
    }
}

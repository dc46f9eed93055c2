/*
 * A Gradle task that compresses one declared input file with zstd and places the result at the
 * declared output path.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.OutputFile

/**
 * Compresses [originalFile] with zstd into [compressedFile], which keeps the original's name.
 */
open class FileCompressionTask : GradleTask() {
    private val logger = Logger.newLogger(FileCompressionTask::class.java)

    @get:InputFile
    val originalFile: RegularFileProperty = objects.fileProperty()

    @get:OutputFile
    val compressedFile: RegularFileProperty = objects.fileProperty()

    override fun onRun() {
        val original = originalFile.asFile.get()
        val target = compressedFile.asFile.get()
        // The compressor is given only the target's parent folder and chooses the file name
        // itself. A null return skips both the rename and the log line.
        ZstdFileCompressor(sentryLogger, buildReporter).compress(original, target.parent)?.let {
            // Moves the result onto compressedFile when the compressor chose another name, so the
            // file sits where Gradle expects the output.
            if (it != target) it.renameTo(target)
            logger.info("Compressed ${original.path} into ${target.path}")
        }
    }
}

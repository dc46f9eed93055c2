/*
 * Records test checkpoints in an insertion-ordered map and rewrites the whole map as JSON to a
 * file in the root project directory after every change. setProperty stores a single string under
 * a key, while addPropertyItem appends to a list. DiskWriter does the serialisation and logs write
 * failures.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import java.io.FileWriter
import java.io.IOException
import org.gradle.api.file.Directory

/**
 * Default test check points.
 *
 * @param rootProjectDir the root project directory
 */
class DefaultTestCheckpoints(rootProjectDir: Directory) : SwazzlerTestCheckPoints {

    @VisibleForTesting
    var results: MutableMap<String, Any?> = linkedMapOf()
        private set
    private val outputFile: File = File(rootProjectDir.asFile, FILE_NAME)

    override fun setProperty(key: String, value: String) {
        results[key] = value
        writeToDisk()
    }

    override fun addPropertyItem(key: String, value: String) {
        // A key must be used with only one of the two setters: a key already holding a String from
        // setProperty fails this cast. Example: adding "a" and then "b" under "k" yields
        // {"k":["a","b"]}.
        val items = results.computeIfAbsent(key) { mutableListOf<String>() } as MutableList<String>
        items.add(value)
        writeToDisk()
    }

    private fun writeToDisk() {
        // The whole map is rewritten on each call, so the file always holds the latest full state.
        DiskWriter.write(this.results, outputFile)
    }

    internal object DiskWriter {
        fun write(info: Map<String, Any?>, outputFile: File) {
            val gson = Gson()
            val output = gson.toJson(info)
            try {
                // FileWriter replaces the file's previous contents, and use closes the writer even
                // if writing fails.
                FileWriter(outputFile).use { writer ->
                    writer.write(output)
                }
            } catch (e: IOException) {
                // The IOException is logged and not rethrown, so a failed write does not stop the
                // caller.
                Logger.newLogger(DiskWriter::class.java).error("Exception for file: " + outputFile.absolutePath, e)
                e.printStackTrace()
            }
        }
    }

    companion object {
        const val FILE_NAME = "test_checkpoints.txt"
    }
}

/*
 * Records what happens during a build (per-variant task outcomes, exceptions, warnings, a failure
 * flag, start and end times and a request id) in one Checkpoints tree that Gson turns into JSON.
 * Only onTaskEvent, onException and onWarning honour checkpointsDisabled, report whether anything
 * was recorded and try a disk write; the other setters always update the tree and never write. A
 * disk write needs both isTestingEnabled and a non-null writer. Task entries are looked up by
 * variant name and then task name, so repeated events for the same pair update one entry.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.FileWriter
import java.io.IOException
import java.io.Serializable
import java.util.Collections

/**
 * File name where the build checkpoints are stored
 */
internal const val FILE_NAME = "checkpoints.txt"

/**
 * The responsibility of this class is to keep track of significant events during the build and also
 * store this information on disk if writing to disk is enabled.
 */
class BuildCheckpoints(
    private val checkpointsDisabled: Boolean = false,
    private val isTestingEnabled: Boolean = false,
    private val writer: FileWriter? = null
) {
    /**
     * Root of all recorded state; toJson serialises exactly this object. No locking is done around
     * it.
     */
    private var checkpoints = Checkpoints()
    /**
     * Lazy, so a Gson instance is only built once JSON is first needed.
     */
    private val gson: Gson by lazy { Gson() }

    /**
     * Returns false and records nothing when disabled; otherwise returns true even if the disk
     * write then fails.
     */
    fun onTaskEvent(taskMetadata: TaskMetadata): Boolean {
        if (checkpointsDisabled) return false
        checkpoints.addTaskEvent(taskMetadata)
        safelyWriteToDisk()
        return true
    }

    fun onException(exception: Exception): Boolean {
        if (checkpointsDisabled) return false
        checkpoints.addException(exception)
        safelyWriteToDisk()
        return true
    }

    /**
     * Unlike the event methods, this and the next three setters ignore checkpointsDisabled.
     */
    fun onTaskFailed() {
        checkpoints.buildFailed = true
    }

    fun onFirstTaskStartedExecution(timestamp: Long) {
        checkpoints.buildStartedTime = timestamp
    }

    fun onMetadataRequestId(id: String) {
        checkpoints.metadataRequestId = id
    }

    fun onBuildFinished(timestamp: Long) {
        checkpoints.buildEndTime = timestamp
    }

    fun onWarning(warning: String): Boolean {
        if (checkpointsDisabled) return false
        checkpoints.addWarning(warning)
        safelyWriteToDisk()
        return true
    }

    /**
     * Uses the short SerializedName keys; with default Gson settings null fields are omitted, so a
     * fresh instance gives {"v":[],"e":[],"w":[],"bf":false}.
     */
    fun toJson(): String {
        return gson.toJson(checkpoints)
    }

    /**
     * Returns null if the variant was never recorded, but for a known variant a missing task gets
     * a default entry added, so this lookup can grow the tree.
     */
    private fun findTaskCheckpoint(variantName: String, taskName: String): TaskCheckpoint? {
        return checkpoints.getVariantCheckpoint(variantName)?.getTaskCheckpoint(taskName)
    }

    // region testing methods

    @VisibleForTesting
    fun isTaskRegistered(variantName: String, taskName: String): Boolean? {
        return findTaskCheckpoint(variantName, taskName)?.registered
    }

    @VisibleForTesting
    fun isTaskConfigured(variantName: String, taskName: String): Boolean? {
        return findTaskCheckpoint(variantName, taskName)?.configured
    }

    @VisibleForTesting
    fun isTaskExecuted(variantName: String, taskName: String): Boolean? {
        return findTaskCheckpoint(variantName, taskName)?.executed
    }

    @VisibleForTesting
    fun getTaskStartTime(variantName: String, taskName: String): Long? {
        return findTaskCheckpoint(variantName, taskName)?.startTime
    }

    @VisibleForTesting
    fun getTaskEndTime(variantName: String, taskName: String): Long? {
        return findTaskCheckpoint(variantName, taskName)?.endTime
    }

    /**
     * A read-only view over the live list, so exceptions added later show up in it.
     */
    fun getExceptions(): List<String> {
        return Collections.unmodifiableList(checkpoints.exceptions)
    }

    fun getWarnings(): List<String> {
        return Collections.unmodifiableList(checkpoints.warnings)
    }

    @VisibleForTesting
    fun didTaskFinishedSuccessfully(variantName: String, taskName: String): Boolean? {
        return findTaskCheckpoint(variantName, taskName)?.finishedSuccessfully
    }

    @VisibleForTesting
    fun getSkippedMessage(variantName: String, taskName: String): String? {
        return findTaskCheckpoint(variantName, taskName)?.skippedMessage
    }

    @VisibleForTesting
    fun getExecutionReasons(variantName: String, taskName: String): List<String>? {
        return findTaskCheckpoint(variantName, taskName)?.executionReasons
    }

    @VisibleForTesting
    fun isTaskFromCache(variantName: String, taskName: String): Boolean? {
        return findTaskCheckpoint(variantName, taskName)?.isFromCache
    }

    /**
     * Stays true until onTaskFailed has been called once; nothing resets it.
     */
    @VisibleForTesting
    fun didBuildFinishedSuccessfully(): Boolean {
        return !checkpoints.buildFailed
    }

    @VisibleForTesting
    fun getFirstTaskStartedExecutionTime(): Long? {
        return checkpoints.buildStartedTime
    }

    @VisibleForTesting
    fun getMetadataRequestId(): String? {
        return checkpoints.metadataRequestId
    }

    // endregion

    private fun safelyWriteToDisk() {
        // Without the testing flag nothing reaches disk, even when a writer was supplied.
        if (!isTestingEnabled) return
        try {
            // Writes the whole current snapshot, not just the new event; use closes the writer
            // when the block ends.
            writer?.use { it.write(toJson()) }
        } catch (e: IOException) {
            // IO failures are only reported on stderr and swallowed, so the caller still sees the
            // event as recorded.
            System.err.println("Exception for file: checkpoints.txt")
            e.printStackTrace()
        }
    }

    /**
     * Groups the task entries of one variant; names are matched exactly.
     */
    private data class VariantCheckpoint(
        @SerializedName("vn") val variantName: String,
        @SerializedName("t") val embraceTasks: MutableSet<TaskCheckpoint> = mutableSetOf()
    ) : Serializable {

        /**
         * Linear search by task name; when none matches, a default entry is created, stored and
         * returned.
         */
        fun getTaskCheckpoint(taskName: String): TaskCheckpoint {
            return embraceTasks.firstOrNull { it.taskName == taskName }
                ?: TaskCheckpoint(taskName).let {
                    embraceTasks.add(it)
                    it
                }
        }
    }

    /**
     * Every flag starts false and the nullable fields start null; addTaskEvent is the only shown
     * code that fills them.
     */
    private data class TaskCheckpoint(
        @SerializedName("tn") val taskName: String,
        @SerializedName("st") var startTime: Long = 0,
        @SerializedName("et") var endTime: Long = 0,
        @SerializedName("re") var registered: Boolean = false,
        @SerializedName("co") var configured: Boolean = false,
        @SerializedName("ex") var executed: Boolean = false,
        @SerializedName("fs") var finishedSuccessfully: Boolean = false,
        @SerializedName("sm") var skippedMessage: String? = null,
        @SerializedName("er") var executionReasons: List<String>? = null,
        @SerializedName("fc") var isFromCache: Boolean? = null
    ) : Serializable

    /**
     * Lists keep insertion order, so variants and messages serialise in the order they were first
     * recorded.
     */
    private data class Checkpoints(
        @SerializedName("v") val variantsCheckpoints: MutableList<VariantCheckpoint> = mutableListOf(),
        @SerializedName("e") val exceptions: MutableList<String> = mutableListOf(),
        @SerializedName("w") val warnings: MutableList<String> = mutableListOf(),
        @SerializedName("bf") var buildFailed: Boolean = false,
        @SerializedName("bst") var buildStartedTime: Long? = null,
        @SerializedName("bet") var buildEndTime: Long? = null,
        @SerializedName("id") var metadataRequestId: String? = null,
    ) : Serializable {

        /**
         * Overwrites every field of the matching entry, so a second event for the same variant and
         * task replaces the first event's times and result, and registered and configured become
         * true together.
         */
        fun addTaskEvent(taskMetadata: TaskMetadata) {
            this
                .getVariantCheckpointOrCreate(taskMetadata.variant)
                .getTaskCheckpoint(taskMetadata.taskName)
                .apply {
                    startTime = taskMetadata.startTime
                    endTime = taskMetadata.endTime
                    executed = taskMetadata.metadataResult.didExecute
                    finishedSuccessfully = taskMetadata.metadataResult.finishedSuccessfully
                    isFromCache = taskMetadata.metadataResult.isFromCache
                    executionReasons = taskMetadata.metadataResult.executionReasons
                    skippedMessage = taskMetadata.metadataResult.skippedMessage
                    registered = true
                    configured = true
                }
        }

        fun addException(exception: Exception) {
            // Keeps only toString(), which is the class name plus any message; the stack trace is
            // dropped.
            exceptions.add(exception.toString())
        }

        fun addWarning(warningMessage: String) {
            warnings.add(warningMessage)
        }

        /**
         * Creates and appends a variant entry on first sight; later calls with the same name
         * return that entry.
         */
        fun getVariantCheckpointOrCreate(variantName: String): VariantCheckpoint {
            return getVariantCheckpoint(variantName)
                ?: VariantCheckpoint(variantName).let { variantsCheckpoints.add(it); it }
        }

        @VisibleForTesting
        fun getVariantCheckpoint(variantName: String): VariantCheckpoint? {
            return variantsCheckpoints.firstOrNull { it.variantName == variantName }
        }
    }
}

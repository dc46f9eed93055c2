package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * Task metadata.
 *
 * @param [taskName] Name of the task
 * @param [variant] Variant the task is associated with
 * @param [startTime] Time the task started execution
 * @param [endTime] Time the task finished execution
 * @param [metadataResult] Result of the task
 */
data class TaskMetadata(
    val taskName: String,
    val variant: String,
    val startTime: Long,
    val endTime: Long,
    val metadataResult: TaskMetadataResult
)

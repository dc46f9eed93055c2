package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

/**
 * Result of a task.
 *
 * @property didExecute True if and only if the task was executed.
 * @property finishedSuccessfully True if the task was executed or skipped, false if it had an exception or failed.
 * @property skippedMessage The reason for when the task isn't executed.
 * @property executionReasons The reasons why the task was executed.
 * @property isFromCache [TaskSuccessResult.isFromCache]
 */
data class TaskMetadataResult(
    val didExecute: Boolean,
    val finishedSuccessfully: Boolean,
    val skippedMessage: String? = null,
    val executionReasons: List<String> = emptyList(),
    val isFromCache: Boolean?
) {
    companion object {
        fun build(event: FinishEvent): TaskMetadataResult {
            val result = event.result

            // A skipped task counts as finished successfully but not executed. Failures and any
            // other result give false for both.
            val skipped = result is TaskSkippedResult

            return TaskMetadataResult(
                didExecute = (result is TaskExecutionResult) && !skipped,
                finishedSuccessfully = (skipped || (result is TaskExecutionResult && result is TaskSuccessResult)),
                skippedMessage = when (skipped) {
                    // The cast holds because skipped is true only when the result is a
                    // TaskSkippedResult.
                    true -> (result as TaskSkippedResult).skipMessage
                    else -> null
                },
                executionReasons = when (result) {
                    is TaskExecutionResult -> result.executionReasons ?: emptyList()
                    else -> emptyList()
                },
                isFromCache = when (result) {
                    is TaskSuccessResult -> result.isFromCache
                    else -> null
                }
            )
        }
    }
}

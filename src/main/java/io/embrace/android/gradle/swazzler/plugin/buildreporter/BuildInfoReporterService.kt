package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.common.annotations.VisibleForTesting
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.util.Clock
import io.embrace.android.gradle.swazzler.util.SystemClock
import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener
import org.gradle.tooling.events.task.TaskExecutionResult
import org.gradle.tooling.events.task.TaskSkippedResult
import org.gradle.tooling.events.task.TaskSuccessResult

private const val TRANSFORM_OLD_API_PREFIX = "transformClassesWithswazzleFor"
private const val TRANSFORM_ASM_PREFIX = "transform"
private const val TRANSFORM_ASM_POSTFIX = "ClassesWithAsm"

/**
 * This allows us to share state between the task listener events and the end-of-gradle execution events. Task info is
 * gathered while the build runs and reported once the build finishes.
 */
internal abstract class BuildInfoReporterService :
    BuildService<BuildInfoReporterService.Params>, AutoCloseable, OperationCompletionListener, BuildReporter {

    interface Params : BuildServiceParameters {
        fun getIsCollectBuildDataDisabled(): Property<Boolean>
        fun getDidGradleConfigurationPhaseRan(): Property<Boolean>
        val dependencyInjectionProvider: Property<DependencyInjectionProviderBuildService>
        val buildStaticData: Property<BuildStaticData>
        fun getIsTesting(): Property<Boolean>
    }

    @VisibleForTesting
    val embraceTasks = listOf(
        "injectEmbraceResources",
        "deobfuscationMappingCompressionTask",
        "deobfuscationMappingUploadTask",
        "cleanEmbraceProjectFor",
        "embraceRNSourcemapGeneratorFor",
        "ndkUploadTask",

        // Embrace Bytecode instrumentation
        "cleanEmbraceSwazzlingRulesFor",
        "generateEmbraceSwazzlingRulesFor"
    )

    /**
     * This will be useful to determine the time it took to execute the first task of the gradle build
     */
    @VisibleForTesting
    protected var firstTaskExecutionTime: Long? = null

    /**
     * This will be useful to determine whether the build failed or not.
     */
    @VisibleForTesting
    protected var hasAnyTaskFailed = false

    /**
     * Responsible for storing state about the current build and collecting data points
     */
    private val buildCheckpoints by lazy {
        // This is lazy so the parameters are read on first use rather than during construction.
        initializeBuildCheckpoints()
    }

    /**
     * Responsible for handling time recording functionality
     */
    private val clock by lazy {
        initializeClock()
    }

    /**
     * [BuildService] doesn't provide us with a way to determine the build time. The Gradle process sends a close signal
     * once it is done with executing the build, and we use this as a way to figure out when the build finished.
     */
    override fun close() {
        // When collection is disabled, no finish checkpoint is recorded and nothing is sent.
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }
        // The finish time must be recorded before reporting so that the dynamic data includes it.
        buildCheckpoints.onBuildFinished(clock.now())
        reportData()
    }

    override fun onFinish(event: FinishEvent?) {
        if (parameters.getIsCollectBuildDataDisabled().get()) {
            return
        }
        // Null events are ignored.
        event?.let {
            determineFirstTaskExecution(it)
            determineIfFailure(it)

            // Non-Embrace tasks still feed the first-task time and failure state above, but add no
            // task event.
            val embraceTaskMetadata = buildEmbraceTaskMetadata(it) ?: return
            buildCheckpoints.onTaskEvent(embraceTaskMetadata)
        }
    }

    override fun onException(exception: Exception) {
        buildCheckpoints.onException(exception)
    }

    /**
     * The first non-null result wins: the ASM transform form is tried, then the old transform
     * prefix, then the plain Embrace task list.
     */
    private fun buildEmbraceTaskMetadata(event: FinishEvent): TaskMetadata? =
        handleAsmTransformTask(event) ?: handleOldTransformTask(event) ?: handleNonTransformEmbraceTask(event)

    private fun handleNonTransformEmbraceTask(event: FinishEvent): TaskMetadata? {
        var embraceTaskMetadata: TaskMetadata? = null
        // Matching is by substring and the first list entry wins. For "ndkUploadTaskRelease", the
        // entry "ndkUploadTask" is passed first and "Release" becomes the variant.
        val taskName = embraceTasks.firstOrNull { taskName -> event.descriptor.name.contains(taskName) }
        if (taskName != null) {
            embraceTaskMetadata =
                TaskMetadata(
                    taskName,
                    variant = event.descriptor.name.substringAfter(taskName),
                    startTime = event.result.startTime,
                    endTime = event.result.endTime,
                    metadataResult = TaskMetadataResult.build(event)
                )
        }
        return embraceTaskMetadata
    }

    private fun handleOldTransformTask(event: FinishEvent): TaskMetadata? {
        var embraceTaskMetadata: TaskMetadata? = null
        if (isOldTransformTask(event)) {
            event.descriptor.name.let { taskName ->
                val transformPrefixIndex =
                    taskName.lastIndexOf(TRANSFORM_OLD_API_PREFIX, ignoreCase = true) + TRANSFORM_OLD_API_PREFIX.length
                embraceTaskMetadata =
                    TaskMetadata(
                        taskName,
                        taskName.substring(transformPrefixIndex),
                        event.result.startTime,
                        event.result.endTime,
                        TaskMetadataResult.build(event)
                    )
            }
        }
        return embraceTaskMetadata
    }

    private fun handleAsmTransformTask(event: FinishEvent): TaskMetadata? {
        var embraceTaskMetadata: TaskMetadata? = null

        if (isAsmTransformTask(event)) {
            event.descriptor.name.let { taskName ->
                val transformPrefixIndex =
                    taskName.lastIndexOf(TRANSFORM_ASM_PREFIX) + TRANSFORM_ASM_PREFIX.length
                // For "transformDebugClassesWithAsm", the prefix ends at index 9 and the postfix
                // starts at index 14, so the variant is "Debug".
                val transformPostfixIndex = taskName.lastIndexOf(TRANSFORM_ASM_POSTFIX)
                embraceTaskMetadata =
                    TaskMetadata(
                        taskName,
                        taskName.substring(transformPrefixIndex, transformPostfixIndex),
                        event.result.startTime,
                        event.result.endTime,
                        TaskMetadataResult.build(event)
                    )
            }
        }
        return embraceTaskMetadata
    }

    private fun isOldTransformTask(event: FinishEvent) =
        event.descriptor.name.contains(TRANSFORM_OLD_API_PREFIX, ignoreCase = true)

    private fun isAsmTransformTask(event: FinishEvent) =
        event.descriptor.name.contains(TRANSFORM_ASM_PREFIX, true) && event.descriptor.name.endsWith(
            TRANSFORM_ASM_POSTFIX,
            true
        )

    /**
     * This is open so that a subclass can supply its own checkpoints or clock.
     */
    protected open fun initializeBuildCheckpoints(): BuildCheckpoints {
        return BuildCheckpoints(
            checkpointsDisabled = parameters.getIsCollectBuildDataDisabled().get(),
            isTestingEnabled = parameters.getIsTesting().get()
        )
    }

    protected open fun initializeClock(): Clock {
        return SystemClock()
    }

    private fun reportData() {
        // Nothing is reported if the static build data is missing.
        if (!parameters.buildStaticData.isPresent) {
            return
        }

        // Inject the data that isn't available within the GradleService.
        val readyStaticBuildData = parameters.buildStaticData.get().copy(
            didGradleConfigurationPhaseRan = parameters.getDidGradleConfigurationPhaseRan().get()
        )

        reportStaticData(readyStaticBuildData)
        // Static data is sent first. The request id from the static data is attached to the
        // checkpoints before they are sent.
        reportDynamicData(readyStaticBuildData.metadataRequestId)
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        parameters.dependencyInjectionProvider.get().getBuildDataSender().sendStaticData(staticData)
    }

    override fun reportDynamicData(metadataRequestId: String) {
        buildCheckpoints.onMetadataRequestId(metadataRequestId)
        parameters.dependencyInjectionProvider.get().getBuildDataSender().sendDynamicData(buildCheckpoints)
    }

    private fun determineIfFailure(event: FinishEvent) {
        if (hasAnyTaskFailed) {
            return
        }
        // A result counts as success only if it is both a TaskExecutionResult and a
        // TaskSuccessResult. Any other non-skipped result marks the build as failed, and this is
        // recorded at most once.
        if (event.result is TaskSkippedResult || (event.result is TaskExecutionResult && event.result is TaskSuccessResult)) {
            return
        }
        hasAnyTaskFailed = true
        buildCheckpoints.onTaskFailed()
    }

    private fun determineFirstTaskExecution(event: FinishEvent) {
        if (firstTaskExecutionTime != null) {
            return
        }
        // This is the clock time when the first finish event arrives, not that event's own start
        // time.
        val now = clock.now()
        firstTaskExecutionTime = now
        buildCheckpoints.onFirstTaskStartedExecution(now)
    }

    override fun configureTask(task: Task) {
        // no-op for this build reporter
    }
}

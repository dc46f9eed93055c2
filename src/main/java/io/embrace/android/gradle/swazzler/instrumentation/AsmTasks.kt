/*
 * Wires the plugin's bytecode instrumentation into each Android variant. The variant callback
 * first sets frame computation so that only instrumented methods get their frames recomputed. It
 * then passes a block that copies extension settings into the instrumentation parameters, mostly
 * through lazy providers whose values, and their debug logs, appear only when resolved. The
 * known-issue build service is set up only after the transform is registered. A reflection failure
 * during registration becomes a warning rather than a configuration failure, and that variant then
 * skips the known-issue service.
 */
@file:JvmName("AsmTasks")

package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.getInstrumentationScope
import io.embrace.android.gradle.swazzler.plugin.getLogLevel
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import org.gradle.api.Project

@Suppress("LongMethod")
fun registerAsmTasks(project: Project, swazzlerExtension: SwazzlerExtension) {
    // A null scope from the project setting falls back to ALL, so project and dependency classes
    // are both instrumented unless configured otherwise.
    val instrumentationScope: InstrumentationScope = project.getInstrumentationScope() ?: InstrumentationScope.ALL
    project.logger.debug("ASM scope=${instrumentationScope.name}")

    // The scope computed above is captured once and shared by every invocation of this lambda.
    AsmCompatibilityHelper.registerAsmFactory(project) { variant ->
        project.logger.info("Registered ASM task for ${variant.name} with scope=${instrumentationScope.name}")

        // This call sits outside the try below, so an exception here is not downgraded to a
        // warning.
        AsmCompatibilityHelper.setAsmFramesComputationMode(
            variant,
            FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS
        )
        project.logger.debug("Asm frames computation mode successfully set to=${FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_METHODS}")
        try {
            AsmCompatibilityHelper.transformClassesWith(variant, instrumentationScope, project) { asmConfig ->
                with(asmConfig) {
                    project.logger.debug("Configuring ASM instrumentation")
                    // The project property is read lazily inside the provider; a name that forName
                    // cannot match yields null and falls back to DEFAULT.
                    logLevel.set(
                        project.provider {
                            // only the fallback to the default level is logged
                            val logLevel = Logger.EmbraceLogLevel.forName(project.getLogLevel())
                                ?: Logger.EmbraceLogLevel.DEFAULT.also {
                                    project.logger.debug("ASM config logLevel: ${it.name}")
                                }
                            logLevel
                        }
                    )

                    // The value is looked up by variant name, so swazzling can be turned off for
                    // individual variants; the log line runs only when the provider is queried.
                    disabled.set(
                        project.provider {
                            val disabled = swazzlerExtension.isSwazzlingDisabled(variant.name)
                            project.logger.debug("Swazzling {} for variant={}", (if (disabled) "disabled" else "enabled"), variant.name)
                            disabled
                        }
                    )

                    // The skip list is mapped lazily into a class-level filter, and the log line
                    // runs on each resolution of the value.
                    swazzleFilter.set(
                        swazzlerExtension.classSkipList.map {
                            val swazzleFilter = SwazzleFilter(skipList = it, kind = SwazzleFilter.Kind.CLASS)
                            project.logger.debug("ASM config classSkipList: ${swazzleFilter.skipList.joinToString(",")}")
                            swazzleFilter
                        }
                    )

                    // True yields the current time in milliseconds, which differs on every build,
                    // so the parameters never match the previous run; false yields the constant
                    // -1, which keeps this input stable.
                    invalidate.set(
                        swazzlerExtension.forceIncrementalOverwrite.map {
                            project.logger.debug("ASM config invalidate: $it")
                            when (it) {
                                true -> System.currentTimeMillis()
                                else -> -1L
                            }
                        }
                    )

                    // These flags pass through as the extension's properties, and each gates one
                    // adapter in createClassVisitorImpl.
                    shouldInstrumentFirebaseMessaging.set(swazzlerExtension.instrumentFirebaseMessaging)
                    shouldInstrumentWebview.set(swazzlerExtension.instrumentWebview)
                    shouldInstrumentOkHttp.set(swazzlerExtension.instrumentOkHttp)
                    shouldInstrumentOnLongClick.set(swazzlerExtension.instrumentOnLongClick)
                    shouldInstrumentOnClick.set(swazzlerExtension.instrumentOnClick)
                }
            }
            project.logger.debug("Asm transformClassesWith successfully called.")
            // Any Throwable is caught and only logged at debug, so this step cannot fail or undo
            // the transform registration above.
            try {
                project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.MOSHI)
            } catch (t: Throwable) {
                project.logger.debug("An exception was thrown while registering for buildFinished for known issues", t)
            }
        } catch (e: TransformClassesWithReflectionException) {
            project.logger.warn("There was a reflection issue while performing ASM bytecode transformation.\nThis shouldn't affect build output.", e)
        }
    }
}

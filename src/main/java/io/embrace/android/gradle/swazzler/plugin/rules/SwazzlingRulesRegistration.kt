/*
 * Registers three per-variant tasks for swazzling rules and orders them around existing Android
 * tasks. A project clean task runs after clean and is followed by preBuild and the rules cleaner;
 * the cleaner is followed by the swazzle transform; and the rules generator waits for both clean
 * tasks and the variant's assemble task. All three tasks receive the same SentryVariantData
 * property, which is created here without a value. If a task lookup throws UnknownTaskException,
 * registration is logged as skipped and the exception is passed to the test checkpoints.
 */
package io.embrace.android.gradle.swazzler.plugin.rules

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.UnknownTaskException

/**
 * Registers [SwazzlingRulesGeneratorTask] in the Gradle build pipeline.
 */
@Deprecated("Old transform api is deprecated and replaced by ASM when possible.")
internal class SwazzlingRulesRegistration(
    private val project: Project,
    private val smartSwazzlingManager: SmartSwazzlingManager
) : Action<ApplicationVariant> {

    private val logger = Logger.newLogger(SwazzlingRulesRegistration::class.java)

    /**
     * The extension must exist when this object is constructed, and its checkpoints value is read
     * once here rather than for each variant.
     */
    private val testCheckpoints = checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java))
        .testCheckpoints.get()

    override fun execute(variant: ApplicationVariant) {
        try {
            logger.info("Registering swazzling rules tasks")

            // Each variant gets one fresh property, shared by the three registrations below and
            // never given a value in this method.
            val variantSentryDataProperty = project.objects.property(SentryVariantData::class.java)

            val embraceProjectCleanTaskProvider = project.registerTask(
                EmbraceProjectCleanTask.NAME,
                EmbraceProjectCleanTask::class.java,
                variant,
                variantSentryDataProperty,
                null
            )

            val embraceSwazzlingCleanTaskProvider = project.registerTask(
                "cleanEmbraceSwazzlingRulesFor",
                SwazzlingRulesCleanerTask::class.java,
                variant,
                variantSentryDataProperty,
                Action<SwazzlingRulesCleanerTask> { task ->
                    task.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }
            )

            val embraceSwazzleRulesTaskProvider = project.registerTask(
                "generateEmbraceSwazzlingRulesFor",
                SwazzlingRulesGeneratorTask::class.java,
                variant,
                variantSentryDataProperty,
                Action<SwazzlingRulesGeneratorTask> { task ->
                    task.smartSwazzlingManagerProperty.set(smartSwazzlingManager)
                }
            )

            embraceProjectCleanTaskProvider.configure { task ->
                task.finalizedBy(project.tryGetTaskProvider("preBuild"))
                task.dependsOn(project.tryGetTaskProvider("clean"))
                task.finalizedBy(embraceSwazzlingCleanTaskProvider)
                logger.debug("Successfully configured Gradle task: ${embraceProjectCleanTaskProvider.name}")
            }

            embraceSwazzlingCleanTaskProvider.configure { task ->
                task.finalizedBy(project.tryGetTaskProvider("transformClassesWithSwazzleFor${variant.name.capitalize()}"))
                logger.debug("Successfully configured Gradle task: ${embraceSwazzlingCleanTaskProvider.name}")
            }

            embraceSwazzleRulesTaskProvider.configure { task ->
                task.dependsOn(embraceProjectCleanTaskProvider)
                task.dependsOn(embraceSwazzlingCleanTaskProvider)
                task.dependsOn(project.tryGetTaskProvider("assemble${variant.name.capitalize()}"))
                logger.debug("Successfully configured Gradle task: ${embraceSwazzleRulesTaskProvider.name}")
            }
            logger.info("Swazzling rules tasks successfully registered")
        } catch (e: UnknownTaskException) {
            logger.info("Missing dependent Gradle task(s). Skipping registration of Gradle task: name=generateEmbraceSwazzlingRulesFor, variant=${variant.name}.")
            // The exception is not rethrown, so the build carries on for this variant.
            testCheckpoints.exception(e)
        }
    }
}

package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.api.ApplicationVariant

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.deobfuscation.DeobfuscationArtifactUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.il2cpp.Il2CppUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.ndk.NativeArchitectureFilesManager
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.ndk.ObjFolderCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.reactnative.EmbraceRnSourcemapGeneratorTaskRegistration
import io.embrace.android.gradle.swazzler.plugin.resourcesinjection.ResourcesInjectionRegistration
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.testcheckpoints.TestCheckpointsExtension

import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Used as a Gradle Action, so one instance handles every application variant in turn, and its
 * fields are shared across those calls.
 */
internal class TaskRegistrationAction(project: Project) : Action<ApplicationVariant> {
    private val logger: Logger<TaskRegistrationAction> =
        Logger.newLogger(TaskRegistrationAction::class.java)
    private val sentryLogger: SentryLogger
    private val buildReporter: BuildReporter
    private val testCheckpoints: SwazzlerTestCheckPoints

    private val resourcesInjectionRegistration: ResourcesInjectionRegistration
    private val deobfuscationArtifactUploadTaskRegistration: DeobfuscationArtifactUploadTaskRegistration
    private val il2cppUploadTaskRegistration: Il2CppUploadTaskRegistration
    private val rnSourcemapGeneratorTaskRegistration: EmbraceRnSourcemapGeneratorTaskRegistration
    private val ndkUploadTaskRegistration: NdkUploadTaskRegistration

    /**
     * Every lookup uses checkNotNull, so constructing this action throws IllegalStateException
     * unless all of these extensions are already registered on the project.
     */
    init {
        val embraceExtensionInternal = checkNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))
        val swazzlerExtension = checkNotNull(project.extensions.findByType(SwazzlerExtension::class.java))
        // The providers are read with get() at construction time, so each variant uses the same
        // logger, reporter and checkpoints instance rather than looking them up again.
        sentryLogger = checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java)).sentryLogger.get()
        buildReporter = checkNotNull(project.extensions.findByType(BuildReporterExtension::class.java)).buildReporter.get()
        testCheckpoints = checkNotNull(project.extensions.findByType(TestCheckpointsExtension::class.java)).testCheckpoints.get()

        resourcesInjectionRegistration = ResourcesInjectionRegistration(project)

        deobfuscationArtifactUploadTaskRegistration = DeobfuscationArtifactUploadTaskRegistration(project)

        il2cppUploadTaskRegistration = Il2CppUploadTaskRegistration(project, embraceExtensionInternal)

        rnSourcemapGeneratorTaskRegistration = EmbraceRnSourcemapGeneratorTaskRegistration(
            project,
            swazzlerExtension,
            embraceExtensionInternal
        )

        // The NDK registration is the only one given the test checkpoints. It also gets a native
        // architecture files manager, which is built on the Swazzler extension and an obj-folder
        // helper that reads through the project's providers.
        ndkUploadTaskRegistration = NdkUploadTaskRegistration(
            project,
            testCheckpoints,
            NativeArchitectureFilesManager(
                project,
                swazzlerExtension,
                ObjFolderCompatibilityHelper(
                    Logger.newLogger(ObjFolderCompatibilityHelper::class.java),
                    project.providers
                )
            )
        )
    }

    /**
     * Registrations run in this order, and an exception in one skips all the registrations after
     * it for this variant.
     */
    override fun execute(variant: ApplicationVariant) {
        try {
            logger.debug("Swazzler tasks registration started for variant ${variant.name}.")

            logger.debug("About to register for resources injection")
            resourcesInjectionRegistration.execute(variant)

            logger.debug("About to register for deobfuscation")
            deobfuscationArtifactUploadTaskRegistration.execute(variant)

            logger.debug("About to register for ReactNative source map")
            rnSourcemapGeneratorTaskRegistration.execute(variant)

            logger.debug("About to register for ndk mapping files upload")
            ndkUploadTaskRegistration.execute(variant)

            logger.debug("About to register for IL2CPP upload")
            il2cppUploadTaskRegistration.execute(variant)

            logger.info("Swazzler tasks registration finished for variant ${variant.name}.")
        } catch (e: Exception) {
            // Every reporting channel is notified before the exception is rethrown. Rethrowing the
            // original exception keeps the build failing with the original cause rather than
            // hiding the error.
            logger.error("Error while registering embrace tasks for variant=${variant.name}.", e)
            sentryLogger.sendException(e)
            buildReporter.onException(e)
            testCheckpoints.exception(e)
            throw e
        }
    }
}

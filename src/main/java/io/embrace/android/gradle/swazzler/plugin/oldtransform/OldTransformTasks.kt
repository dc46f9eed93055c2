/*
 * Wires the legacy Transform-based instrumentation into an Android app project. The entry function
 * builds a manifest from the config and creates one SmartSwazzlingManager. That manager is shared
 * by the registered SwazzleTransform and the per-variant rules registration. It also registers a
 * known-issue build service for Ironsource. Rule tasks are registered only when ASM
 * instrumentation is not in use.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.gradle.AppExtension

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.knownissues.KnownIssuesBuildService
import io.embrace.android.gradle.swazzler.plugin.knownissues.registerKnownIssueBuildService
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlingRulesRegistration
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension

import org.gradle.api.Project

internal fun registerOldTransformTasks(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    config: Config,
) {
    val swazzleManifest = SwazzleManifest.buildManifest(config)
    // This one manager instance, backed by the project's rule-file storage, is handed to both the
    // transform and the rule tasks.
    val smartSwazzlingManager = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))

    registerSwazzlerTransformer(
        project,
        androidExtension,
        swazzlerExtension,
        swazzleManifest,
        smartSwazzlingManager
    )

    registerBuildListenerForTransform(project)

    // The result only drives a debug log line, and a false result is not treated as an error.
    val registeredRulesSuccessfully = registerSwazzlingRules(
        androidExtension, project, smartSwazzlingManager
    )

    if (registeredRulesSuccessfully) {
        project.logger.debug("Successfully registered swazzling rules")
    }
}

/**
 * Registers the known issue build service for Ironsource issues.
 */
private fun registerBuildListenerForTransform(
    project: Project
) {
    project.registerKnownIssueBuildService(KnownIssuesBuildService.KnownIssueType.IRONSOURCE)
}

/**
 * Registers the swazzling rules tasks per variant.
 *
 * @return [Boolean] indicating if we registered rules for _any_ variant.
 */
fun registerSwazzlingRules(
    appExtension: AppExtension,
    project: Project,
    smartSwazzlingManager: SmartSwazzlingManager
): Boolean {
    // When ASM instrumentation applies, no rule tasks are registered and false is returned.
    if (AsmCompatibilityHelper.shouldUseASM(project)) {
        project.logger.debug("Swazzling rules not needed for any variant")

        return false
    }

    // configureEach runs for variants present now and for any added later, so true is returned as
    // soon as the callback is set, before any variant has been configured.
    appExtension.applicationVariants.configureEach { variant ->
        project.logger.debug("Registering swazzling rules tasks for variant=${variant.name}")

        SwazzlingRulesRegistration(project, smartSwazzlingManager).execute(variant)

        project.logger.debug("Successfully registered swazzling rules tasks for variant=${variant.name}")
    }

    return true
}

@Suppress("DEPRECATION")
private fun registerSwazzlerTransformer(
    project: Project,
    androidExtension: AppExtension,
    swazzlerExtension: SwazzlerExtension,
    swazzleManifest: SwazzleManifest,
    smartSwazzlingManager: SmartSwazzlingManager
) {
    project.logger.info("Registering Swazzle transform.")

    // Both extensions must already be registered on the project; a missing one makes checkNotNull
    // throw IllegalStateException.
    val sentryExtension = checkNotNull(project.extensions.findByType(SentryLoggerExtension::class.java))
    val reporterExtension = checkNotNull(project.extensions.findByType(BuildReporterExtension::class.java))

    // Only an explicit true forces encoding; a false value falls back to the smart default, so the
    // smart default decides unless true is set.
    val encodeExtractedFileNames =
        if (swazzlerExtension.encodeExtractedFileNames.get() == true) {
            true
        } else {
            SmartDefaultsProvider.encodeExtractedFileNamesSmartDefault
        }

    val swazzleTransform = SwazzleTransform(
        androidExtension,
        swazzlerExtension,
        swazzleManifest,
        smartSwazzlingManager,
        sentryExtension.sentryLogger.get(),
        reporterExtension.buildReporter.get(),
        encodeExtractedFileNames,
    )
    // The transform is registered on the app extension as a whole, unlike the rule tasks, which
    // are set up per variant.
    androidExtension.registerTransform(swazzleTransform)
    project.logger.info("Successfully registered Swazzle transform.")
}

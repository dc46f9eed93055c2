/*
 * Registers a shared TestCheckpointsBuildService, parameterised with the root directory and the
 * enabled flag. The service provider is wrapped in ProvidedTestCheckpoints, which is handed to
 * every TestCheckpointsAwareTask and to a "testcheckpoints-extension" extension. invoke returns
 * the same wrapper as SwazzlerTestCheckPoints. When checkpoints are enabled, the setup also
 * disables every task whose name contains "lint". The steps must run in order, because the tasks
 * and the extension both receive the wrapper built first.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.service.sentry.ProvidedTestCheckpoints
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal class SetupTestCheckpoints {

    fun invoke(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): SwazzlerTestCheckPoints {
        val checkPoints = getTestCheckpoints(project, rootProjectDir, isTestCheckpointsEnabled)

        // Hand the test checkpoints to every TestCheckpointsAwareTask
        configureTestCheckpointsTasks(project, checkPoints, isTestCheckpointsEnabled)

        // Register the `testcheckpoints-extension` extension on the project
        setTestCheckpointsExtension(project, checkPoints)

        return checkPoints
    }

    private fun getTestCheckpoints(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): ProvidedTestCheckpoints {
        return ProvidedTestCheckpoints(
            GradleCompatibilityHelper.forUseAtConfigurationTime(
                generateBuildServiceProvider(project, rootProjectDir, isTestCheckpointsEnabled)
            )
        )
    }

    private fun generateBuildServiceProvider(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): Provider<TestCheckpointsBuildService> {
        // The first registration under the class name wins. Later calls with a different directory
        // or flag get the existing service back unchanged, because this block is skipped.
        return project.gradle.sharedServices.registerIfAbsent(
            TestCheckpointsBuildService::class.java.name,
            TestCheckpointsBuildService::class.java
        ) { spec ->

            spec.parameters.rootProjectDir.set(rootProjectDir)
            spec.parameters.isTestCheckpointsEnabled.set(isTestCheckpointsEnabled)
        }
    }

    private fun configureTestCheckpointsTasks(
        project: Project,
        checkPoints: ProvidedTestCheckpoints,
        isTestCheckpointsEnabled: Boolean
    ) {
        // Applies to matching tasks registered later as well. usesService declares the dependency
        // on the shared service to Gradle.
        project.tasks.withType(TestCheckpointsAwareTask::class.java).configureEach { task ->
            task.usesService(checkPoints.delegate as Provider<TestCheckpointsBuildService>)
            task.testCheckpoints.set(checkPoints)
        }
        if (isTestCheckpointsEnabled) {
            project.logger.info("Disabling lint tasks for swazzler-tests")
            // The match ignores case and looks for "lint" anywhere in the name. For example,
            // "lintDebug", "lintVitalRelease" and "checkLintRules" are all disabled, including
            // tasks registered after this point.
            project.tasks.configureEach { task ->
                if (task.name.contains("lint", ignoreCase = true)) {
                    task.enabled = false
                }
            }
        }
    }

    private fun setTestCheckpointsExtension(project: Project, checkPoints: ProvidedTestCheckpoints) {
        // Creating an extension whose name already exists throws, so invoke must run at most once
        // per project.
        val extension = project.extensions.create(
            "testcheckpoints-extension",
            TestCheckpointsExtension::class.java,
            project.objects
        )

        extension.testCheckpoints.set(checkPoints)
    }
}

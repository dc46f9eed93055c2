package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * Build service that records whether the configuration phase has run in this Gradle build.
 * It delegates to the [GradlePhaseInfo] returned by [initializeDelegate], which is
 * [DefaultGradlePhaseInfo] by default.
 */
internal abstract class GradlePhaseInfoBuildService : BuildService<BuildServiceParameters.None>,
    OperationCompletionListener,
    GradlePhaseInfo {

    /**
     * Runs during construction, so an override of initializeDelegate must not read properties of
     * its own subclass, which are not yet initialized.
     */
    private val delegate: GradlePhaseInfo = initializeDelegate()

    /**
     * Task completion events are ignored; phase state changes only through
     * onConfigurationPhaseRan.
     */
    override fun onFinish(event: FinishEvent) {
    }

    override fun onConfigurationPhaseRan() {
        delegate.onConfigurationPhaseRan()
    }

    override fun didConfigurationPhaseRan(): Boolean =
        delegate.didConfigurationPhaseRan()

    @VisibleForTesting
    protected open fun initializeDelegate(): GradlePhaseInfo {
        return DefaultGradlePhaseInfo()
    }
}

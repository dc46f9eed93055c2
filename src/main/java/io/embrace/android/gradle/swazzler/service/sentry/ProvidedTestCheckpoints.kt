/*
 * Wraps a provided SwazzlerTestCheckPoints so that only property writes reach the provided
 * instance. The lifecycle callbacks run the interface's own default bodies and never read the
 * provider.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import org.gradle.api.provider.Provider

class ProvidedTestCheckpoints(
    val delegate: Provider<out SwazzlerTestCheckPoints>
) : SwazzlerTestCheckPoints {
    override fun configured(taskName: String) {
        super.configured(taskName)
    }

    override fun exception(exception: Exception) {
        super.exception(exception)
    }

    override fun executed(taskName: String) {
        super.executed(taskName)
    }

    override fun finished() {
        super.finished()
    }

    override fun registered(taskName: String) {
        super.registered(taskName)
    }

    override fun started() {
        super.started()
    }

    override fun setProperty(key: String, value: String) {
        // The provider is read at call time, so it must have a value by the first property write.
        delegate.get().setProperty(key, value)
    }

    override fun addPropertyItem(key: String, value: String) {
        delegate.get().addPropertyItem(key, value)
    }
}

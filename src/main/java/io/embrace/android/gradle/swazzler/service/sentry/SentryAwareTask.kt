/*
 * Gives a Gradle task a settable SentryLogger property.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

interface SentryAwareTask : Task {
    @get:Internal
    val sentryLogger: Property<SentryLogger>
}

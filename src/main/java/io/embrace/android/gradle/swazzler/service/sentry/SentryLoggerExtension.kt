/*
 * Holds a SentryLogger in a Gradle property made by the object factory, so the logger can be set
 * later.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

open class SentryLoggerExtension(objectFactory: ObjectFactory) {
    val sentryLogger: Property<SentryLogger> = objectFactory.property(SentryLogger::class.java)
}

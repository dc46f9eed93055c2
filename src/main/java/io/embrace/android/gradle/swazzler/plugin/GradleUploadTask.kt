package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

/**
 * A task that sends something to the server on behalf of an app.
 */
abstract class GradleUploadTask : GradleTask() {

    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    @get:Input
    val apiToken: Property<String> = objects.property(String::class.java)
}

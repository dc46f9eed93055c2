/*
 * Runs as a Gradle task that writes a build info file into a generated resources directory, using
 * values set on its properties before the task runs. onRun hands the output directory and an
 * anonymous configuration to ResourceInjector, and that configuration's getters read the task
 * properties only when they are called. An IOException from writing is reported, then rethrown as
 * a TaskException so the build fails.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import java.io.IOException
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

open class ResourceInjectionTask : GradleTask() {

    companion object {
        const val NAME = "injectEmbraceResources"
    }

    /**
     * Gradle uses the annotated inputs and this output directory to decide whether the task is up
     * to date.
     */
    @get:OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val appId: Property<String> = objects.property(String::class.java)

    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    /**
     * This property is optional, so it may stay unset; the configuration reads it with getOrNull
     * and passes null in that case.
     */
    @get:Input
    @Optional
    val sdkConfig: Property<String> = objects.property(String::class.java)

    @get:Input
    val buildTypeName: Property<String> = objects.property(String::class.java)

    /**
     * This property is also optional, so an unset flavor reaches the injector as null.
     */
    @get:Input
    @Optional
    val flavorName: Property<String> = objects.property(String::class.java)

    override fun onRun() {
        try {
            ResourceInjector().writeBuildInfoFile(
                generatedEmbraceResourcesDirectory.asFile.get(),
                object : ResourceInjector.Configuration {
                    // Required values are read with get(), which throws if the property was never
                    // set.
                    override fun getBuildId() = this@ResourceInjectionTask.buildId.get()

                    override fun getAppId() = this@ResourceInjectionTask.appId.get()

                    override fun getNdkEnabled() = this@ResourceInjectionTask.ndkEnabled.get()

                    override fun getSdkConfig() = this@ResourceInjectionTask.sdkConfig.getOrNull()

                    override fun getBuildTypeName() = this@ResourceInjectionTask.buildTypeName.get()

                    override fun getFlavorName() = this@ResourceInjectionTask.flavorName.getOrNull()
                }
            )
        } catch (e: IOException) {
            sentryLogger.get().sendException(e)
            buildReporter.get().onException(e)
            throw TaskException("The build info file generation failed.", e)
        }
    }
}

/*
 * A Gradle task that reads the React Native bundle and its source map and writes both texts, with
 * the bundle's file name, into one JSON object at the declared output. It then uploads that file
 * to the source map endpoint together with the build id. When either input is absent, it logs a
 * warning and stops without writing the output or uploading.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputFile

/**
 * Joins the React Native JS bundle and its source map into one JSON file and uploads it.
 */
open class EmbraceRnSourcemapGeneratorTask : GradleUploadTask() {
    private val logger = Logger.newLogger(EmbraceRnSourcemapGeneratorTask::class.java)

    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:InputFile
    @get:Optional
    val bundleFileProperty: RegularFileProperty = objects.fileProperty()

    @get:InputFile
    @get:Optional
    val sourceMapInputFileProperty: RegularFileProperty = objects.fileProperty()

    @get:OutputFile
    val sourceMapJsonFileProperty: RegularFileProperty = objects.fileProperty()

    override fun onRun() {
        // Both inputs are optional, so orNull gives null instead of failing when either one is
        // unset.
        val bundle = bundleFileProperty.asFile.orNull
        val sourceMap = sourceMapInputFileProperty.asFile.orNull
        if (bundle == null || sourceMap == null) {
            logger.warn("React Native bundle or source map not found; no source map is uploaded.")
            return
        }
        val output = sourceMapJsonFileProperty.asFile.get()
        // writeText does not create folders, so the parent folder is created first.
        output.parentFile.mkdirs()
        // Gson escapes the quotes, backslashes and newlines in both texts, so each whole file
        // becomes one JSON string value.
        output.writeText(
            Gson().toJson(mapOf("bundle" to bundle.readText(), "sourcemap" to sourceMap.readText(), "name" to bundle.name))
        )
        // Upload failures are logged by logUploadResult instead of thrown, so the task still
        // succeeds when the upload fails.
        val result = dependencyInjectionProvider.get().getNetworkService().uploadFile(
            UploadFileParams(EmbraceEndpoint.SOURCE_MAP, appId.get(), apiToken.get(), output, output.name, buildId.get())
        )
        logUploadResult(logger, result, "the React Native source map for build_id=${buildId.get()}")
    }
}

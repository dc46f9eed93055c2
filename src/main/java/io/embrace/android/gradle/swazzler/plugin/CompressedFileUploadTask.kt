/*
 * Uploads one file to a remote endpoint and logs the outcome. onRun reads the file and string
 * properties, packs them with the inherited appId and apiToken into UploadFileParams, and passes
 * them to the network service taken from dependencyInjectionProvider. The result is matched as
 * Success, Failure or Error. No branch rethrows, so a rejected or failed upload ends in a warning
 * rather than a task failure. Only the Error branch also sends its exception to Sentry and the
 * build reporter.
 */
package io.embrace.android.gradle.swazzler.plugin

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile

/**
 * Uploads compressed files to embrace
 */
open class CompressedFileUploadTask : GradleUploadTask() {
    private val logger = Logger.newLogger(CompressedFileUploadTask::class.java)

    @get:InputFile
    val uploadFile: RegularFileProperty = objects.fileProperty()

    /**
     * It is read with get(), so buildId must be set before the task runs, even though
     * UploadFileParams accepts null.
     */
    @get:Input
    val buildId: Property<String> = objects.property(String::class.java)

    @get:Input
    val filename: Property<String> = objects.property(String::class.java)

    /**
     * Defaults to the PROGUARD endpoint unless a caller sets another one.
     */
    @get:Input
    val endpoint: Property<EmbraceEndpoint> = objects.property(EmbraceEndpoint::class.java)
        .convention(EmbraceEndpoint.PROGUARD)

    override fun onRun() {
        uploadFile()
    }

    private fun uploadFile() {
        val fileToUpload = uploadFile.asFile.get()

        logger.info("Uploading compressed file {${fileToUpload.path}}")

        val uploadFileParam = UploadFileParams(
            endpoint = endpoint.get(),
            appId = appId.get(),
            apiToken = apiToken.get(),
            fileToUpload = fileToUpload,
            fileName = filename.get(),
            buildId = buildId.get()
        )

        when (val result = dependencyInjectionProvider.get().getNetworkService().uploadFile(uploadFileParam)) {
            is HttpCallResult.Success -> {
                logger.info(
                    "File was successfully uploaded. \nVariant=${variantInfo.get().name} " +
                        "build_id=${buildId.get()} \n"
                )
            }

            is HttpCallResult.Failure -> {
                logger.warn(
                    "Failed to upload file. \nVariant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                        "Status=${result.code} Error=${result.errorMessage} \n"
                )
            }

            is HttpCallResult.Error -> {
                logger.warn(
                    "Failed to upload file \nVariant=${variantInfo.get().name} build_id=${buildId.get()}. \n" +
                        "Exception=${result.exception} \n"
                )

                // Only an exception from the call is forwarded here; the HTTP status and message
                // in Failure stay in the log.
                sentryLogger.get().sendException(result.exception)
                buildReporter.get().onException(result.exception)
            }
        }
    }
}

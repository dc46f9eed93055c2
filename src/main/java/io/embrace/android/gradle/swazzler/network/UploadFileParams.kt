/*
 * Carries one upload request's endpoint, credentials, file, its name and optional build ID.
 */
package io.embrace.android.gradle.swazzler.network

import java.io.File

data class UploadFileParams(
    val endpoint: EmbraceEndpoint,
    val appId: String,
    val apiToken: String,
    val fileToUpload: File,
    val fileName: String,
    val buildId: String?,
)

/*
 * Implements NetworkService on OkHttp. Both public methods only build a request body and pass it
 * to the private post helper. That helper joins the base URL with the endpoint path, runs the call
 * synchronously on the calling thread, and turns the outcome into an HttpCallResult. A response
 * outside the 2xx range becomes Failure with its status code and body text, and an IOException
 * becomes Error. Both cases log a warning unless muteLogs is set.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends uploads as multipart forms (fields app, token, id, name and the file) and JSON as the body
 * of a POST, both to [baseUrl] followed by the endpoint's path.
 */
class OkHttpNetworkService(
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean = false,
) : NetworkService {
    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    override fun uploadFile(params: UploadFileParams): HttpCallResult {
        // The id part is added only when buildId is non-null. The file part uses fileName as its
        // form filename and sends the file as raw octet-stream bytes.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("app", params.appId)
            .addFormDataPart("token", params.apiToken)
            .addFormDataPart("name", params.fileName)
            .apply { params.buildId?.let { addFormDataPart("id", it) } }
            .addFormDataPart(
                "file", params.fileName,
                params.fileToUpload.asRequestBody("application/octet-stream".toMediaType())
            )
            .build()
        return post(params.endpoint, body)
    }

    override fun postJson(params: PostJsonParams): HttpCallResult =
        post(params.endpoint, params.jsonPayload.toRequestBody("application/json; charset=utf-8".toMediaType()))

    private fun post(endpoint: EmbraceEndpoint, body: RequestBody): HttpCallResult {
        // All trailing slashes are trimmed so that one '/' joins the two parts. For example, base
        // 'host/api//' with path 'ndk' gives 'host/api/ndk'.
        val url = "${baseUrl.trimEnd('/')}/${endpoint.path}"
        return try {
            // execute() blocks until the response arrives. use closes the response even when
            // reading the body throws, and the body must be read inside use because it cannot be
            // read after close.
            okHttpClient.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                val text = response.body?.string()
                if (response.isSuccessful) {
                    HttpCallResult.Success(text)
                } else {
                    if (!muteLogs) logger.warn("Request to $url failed with status ${response.code}: $text")
                    HttpCallResult.Failure(response.code, text)
                }
            }
        } catch (e: IOException) {
            // Reached for transport failures, including an IOException thrown while reading the
            // body inside the try. No status code exists in this case, so the exception itself is
            // returned. Only IOException is caught here, so an IllegalArgumentException from
            // Request.Builder for a malformed URL propagates to the caller.
            if (!muteLogs) logger.warn("Request to $url could not be sent: ${e.message}")
            HttpCallResult.Error(e)
        }
    }
}

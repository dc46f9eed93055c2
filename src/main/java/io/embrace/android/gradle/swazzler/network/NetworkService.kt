/*
 * Contract for the two HTTP calls the plugin makes, each returning an HttpCallResult rather than
 * throwing.
 */
package io.embrace.android.gradle.swazzler.network

interface NetworkService {
    fun uploadFile(params: UploadFileParams): HttpCallResult

    fun postJson(params: PostJsonParams): HttpCallResult
}

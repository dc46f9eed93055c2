package io.embrace.android.gradle.swazzler.network

/**
 * Outcome of a call: the server accepted it, answered with an error status, or was not reached.
 */
sealed class HttpCallResult {
    data class Success(val body: String?) : HttpCallResult()
    data class Failure(val code: Int, val errorMessage: String?) : HttpCallResult()
    data class Error(val exception: Exception) : HttpCallResult()
}

/*
 * Uploads build data as JSON through NetworkService: static data is serialised with the injected
 * Gson and sent to the static endpoint, while checkpoints serialise themselves and go to the
 * dynamic endpoint. Each call blocks on postJson and reduces the outcome to a boolean that is true
 * only for HttpCallResult.Success.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson

import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.PostJsonParams

class BuildDataSender(private val networkService: NetworkService, private val gson: Gson) {

    /*
     * Attempt to send static build data to the server.
     * Returns true if the call succeeded.
     */
    fun sendStaticData(
        staticData: BuildStaticData,
    ): Boolean {
        val staticDataJson = gson.toJson(staticData)
        val result = networkService.postJson(
            PostJsonParams(
                endpoint = EmbraceEndpoint.STATIC_BUILD_DATA,
                jsonPayload = staticDataJson
            )
        )

        // Used as an expression with no else branch, so these three cases must cover
        // HttpCallResult; Failure and Error both map to false.
        return when (result) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure -> false
            is HttpCallResult.Error -> false
        }
    }

    /*
     * Attempt to send dynamic build data to the server.
     * Returns true if the call succeeded.
     */
    fun sendDynamicData(buildCheckpoints: BuildCheckpoints): Boolean {
        // Relies on the checkpoints' own Gson and short keys, not the Gson passed to this class.
        val jsonRequest = buildCheckpoints.toJson()
        val result = networkService.postJson(
            PostJsonParams(
                endpoint = EmbraceEndpoint.DYNAMIC_BUILD_DATA,
                jsonPayload = jsonRequest
            )
        )

        return when (result) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure -> false
            is HttpCallResult.Error -> false
        }
    }
}

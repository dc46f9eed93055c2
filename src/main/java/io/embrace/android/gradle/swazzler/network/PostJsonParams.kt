/*
 * Input for postJson: the target endpoint and a JSON body that is already serialized.
 */
package io.embrace.android.gradle.swazzler.network

data class PostJsonParams(
    val endpoint: EmbraceEndpoint,
    val jsonPayload: String,
)

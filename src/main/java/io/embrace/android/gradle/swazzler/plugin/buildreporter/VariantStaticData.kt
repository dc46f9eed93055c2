package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * This data class is to hold data that is bound to a single variant, so it can be passed from
 * Gradle Plugin to other Tasks deeper in variant-aware tasks.
 */
data class VariantStaticData(
    @SerializedName(value = "vn")
    val variantName: String? = null,
    @SerializedName(value = "aid")
    val appId: String? = null,
    @SerializedName(value = "bid")
    val buildId: String? = null,
    @SerializedName(value = "av")
    val appVersion: String? = null
) : Serializable

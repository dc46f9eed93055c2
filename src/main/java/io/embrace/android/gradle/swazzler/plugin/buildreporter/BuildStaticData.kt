package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Facts about the build environment, gathered once per build and sent when it ends.
 */
data class BuildStaticData(
    @SerializedName("id") val metadataRequestId: String,
    @SerializedName("bce") val isBuildCacheEnabled: Boolean,
    @SerializedName("ace") val isAgpCacheEnabled: Boolean,
    @SerializedName("cce") val isConfigCacheEnabled: Boolean,
    @SerializedName("gc") val userGradleCommand: String,
    @SerializedName("pe") val isGradleParallelExecutionEnabled: Boolean,
    @SerializedName("ja") val jvmArgs: String?,
    @SerializedName("os") val operatingSystem: String,
    @SerializedName("env") val buildEnvironment: String,
    @SerializedName("jre") val jreVersion: String?,
    @SerializedName("jdk") val jdkVersion: String?,
    @SerializedName("vd") val variantsData: List<VariantStaticData>,
    @SerializedName("cpr") val didGradleConfigurationPhaseRan: Boolean = false
) : Serializable

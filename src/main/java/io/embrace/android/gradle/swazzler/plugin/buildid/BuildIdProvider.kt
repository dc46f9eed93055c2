package io.embrace.android.gradle.swazzler.plugin.buildid

interface BuildIdProvider {
    /**
     * Discards the returned id; the call only makes sure an id exists for the variant.
     */
    fun addBuildIdFor(variantName: String) {
        getBuildIdFor(variantName)
    }

    fun getBuildIdFor(variantName: String): String

    /**
     * Map of buildIds for each variant name e.g.
     * {
     *   "debug": "6f59e035-ca24-4f6d-b321-0105a0724467",
     *   "release": "6f59e035-ca24-4f6d-b321-0105a0724468"
     * }
     *
     */
    val allBuildIds: Map<String, String>
}

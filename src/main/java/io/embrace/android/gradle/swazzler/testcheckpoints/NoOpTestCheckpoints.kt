/*
 * Discards every checkpoint, so the default helpers of SwazzlerTestCheckPoints also have no effect
 * here.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

class NoOpTestCheckpoints: SwazzlerTestCheckPoints {
    override fun setProperty(
        key: String,
        value: String
    ) {
        // no-op
    }

    override fun addPropertyItem(
        key: String,
        value: String
    ) {
        // no-op
    }
}

package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * File name where the build checkpoints are stored
 */
internal const val FILE_NAME = "checkpoints.txt"

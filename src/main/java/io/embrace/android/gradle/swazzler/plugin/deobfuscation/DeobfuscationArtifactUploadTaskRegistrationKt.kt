package io.embrace.android.gradle.swazzler.plugin.deobfuscation

/**
 * Both the output filter and the uploaded filename rely on this exact name.
 */
internal const val FILE_NAME_MAPPING_TXT = "mapping.txt"

package io.embrace.android.gradle.swazzler.config.unity

import java.io.File
import java.io.Serializable

/**
 * The "unity" section of embrace-config.json.
 */
data class UnityConfig(val symbolsArchiveName: String?) : Serializable {

    class Builder {
        private var symbolsArchiveName: String? = null

        fun withSymbolsArchiveName(name: String) = apply { symbolsArchiveName = name }

        fun build() = UnityConfig(symbolsArchiveName)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

/**
 * Folder holding a Unity export's symbols, one sub folder per architecture.
 */
data class UnitySymbolsDir(val unitySymbolsDir: File) : Serializable

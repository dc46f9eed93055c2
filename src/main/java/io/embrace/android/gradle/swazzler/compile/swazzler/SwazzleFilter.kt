package io.embrace.android.gradle.swazzler.compile.swazzler

import java.io.Serializable

/**
 * Names that are never swazzled. An entry ending in '*' matches every name it starts.
 */
data class SwazzleFilter(val skipList: List<String>, val kind: Kind) : Serializable {

    enum class Kind { CLASS }

    fun shouldSkip(name: String): Boolean = skipList.any {
        if (it.endsWith("*")) name.startsWith(it.dropLast(1)) else name == it
    }
}

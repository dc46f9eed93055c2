package io.embrace.android.gradle.swazzler.compile.manifest

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.swazzle.swazzleDirectives
import java.io.Serializable

/**
 * The swazzle directives in the form the swazzler applies them.
 */
class SwazzleManifest(val entries: List<Entry>) : Serializable {

    /**
     * Classes that implement [targetName] (an interface) or are or extend it (a class) get each
     * declared method in [methods] replaced, and [initPostBody] run at the end of each constructor.
     */
    data class Entry(
        val targetName: String,
        val isInterface: Boolean,
        val methods: List<Method>,
        val initPostBody: String?
    ) : Serializable

    /**
     * [body] is a whole method declaration in which `$.METHOD` stands for the original method.
     */
    data class Method(val name: String, val signature: String, val body: String) : Serializable

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
        fun buildManifest(config: Config): SwazzleManifest = SwazzleManifest(
            swazzleDirectives.map { swazzleDirective ->
                val directive = swazzleDirective.directive
                Entry(
                    targetName = (directive["interface"] ?: directive["class"]) as String,
                    isInterface = directive.containsKey("interface"),
                    methods = (directive["methods"] as? List<Map<String, String>> ?: emptyList()).map {
                        Method(it.getValue("name"), it.getValue("signature"), it.getValue("body"))
                    },
                    initPostBody = (directive["init"] as? Map<String, String>)?.get("post-body")
                )
            }
        )
    }
}

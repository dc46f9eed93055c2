package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Abstraction object for containing Swazzle directives.
 *
 * @property directive a map of string keys and object values used for Swazzle
 * directives. This level of indirection is to isolate the Embrace Swazzler's [SwazzleDirectivesConfig] from any Swazzle
 * related schema changes.
 */
data class SwazzleDirective(
        val directive: Map<String, Any>
)

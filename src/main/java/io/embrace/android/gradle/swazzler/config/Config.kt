package io.embrace.android.gradle.swazzler.config

import java.io.Serializable

/**
 * Host the plugin talks to when no base URL is configured.
 */
private const val DEFAULT_BASE_URL = "https://symbols.embrace.example"

/**
 * Plugin-wide configuration. The symbol store host is the base URL of every upload and post.
 */
data class Config(val symbolStoreHostUrl: String? = null) : Serializable

/**
 * The receiver, or the default base URL when it is null or blank.
 */
fun String?.getBaseUrl(): String = if (isNullOrBlank()) DEFAULT_BASE_URL else this

package io.embrace.android.gradle.swazzler.di

/**
 * Provides parameters/dependencies for the [Config].
 */
data class ConfigParams(
    val symbolStoreHostUrl: String? = null,
) : DependencyInjectionParams

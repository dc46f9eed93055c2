package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.config.Config
import java.io.Serializable

/**
 * A set of values handed to the dependency injection provider; Gradle isolates them by serializing.
 */
interface DependencyInjectionParams : Serializable

/**
 * Generates parameters for provided [config].
 */
fun buildDependencyInjectionParams(config: Config): Array<DependencyInjectionParams> =
    arrayOf(buildConfigParams(config))

/**
 * Generates [ConfigParams] for provided [config].
 */
private fun buildConfigParams(config: Config) =
    ConfigParams(symbolStoreHostUrl = config.symbolStoreHostUrl)

package io.embrace.android.gradle.swazzler.di

import java.io.Serializable

/**
 * A set of values handed to the dependency injection provider; Gradle isolates them by serializing.
 */
interface DependencyInjectionParams : Serializable

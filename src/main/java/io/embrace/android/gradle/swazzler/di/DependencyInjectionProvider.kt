package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient

/**
 * Interface for dependency injection utilized by the plugin.
 */
interface DependencyInjectionProvider {

    /**
     * Provides the [BuildDataSender].
     */
    fun getBuildDataSender(): BuildDataSender

    /**
     * Provides the [Config].
     */
    fun getConfig(): Config

    /**
     * Provides the [Gson].
     */
    fun getGson(): Gson

    /**
     * Provides the [NetworkService].
     */
    fun getNetworkService(): NetworkService

    /**
     * Provides the [OkHttpClient].
     */
    fun getOkHttpClient(): OkHttpClient

    /**
     * Cleans up any resources needed as the [DependencyInjectionProvider] is no longer needed.
     */
    fun tearDown()
}

/*
 * Exposes the dependency injection provider as a Gradle shared build service by forwarding every
 * provider call to a DefaultDependencyInjectionProvider. The delegate is built on first use from
 * the service's configured parameter list. All tasks sharing this service instance therefore share
 * the same cached clients, config and senders. When Gradle closes the service, tearDown runs on
 * the delegate.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Build service that provides dependency injection support for the plugin.
 */
abstract class DependencyInjectionProviderBuildService : DependencyInjectionProvider,
    BuildService<DependencyInjectionProviderBuildService.Params>, AutoCloseable {

    /**
     * Created by the first getter call, which reads the service parameters at that moment.
     */
    private val delegate by lazy { initializeDelegateDependencyInjectionProvider() }

    override fun getBuildDataSender(): BuildDataSender = delegate.getBuildDataSender()
    override fun getConfig(): Config = delegate.getConfig()
    override fun getGson(): Gson = delegate.getGson()
    override fun getNetworkService(): NetworkService = delegate.getNetworkService()
    override fun getOkHttpClient(): OkHttpClient = delegate.getOkHttpClient()

    override fun tearDown() = delegate.tearDown()

    override fun close() = tearDown()

    /**
     * Initializes the actual [DefaultDependencyInjectionProvider] instance.
     */
    @VisibleForTesting
    protected open fun initializeDelegateDependencyInjectionProvider(): DefaultDependencyInjectionProvider =
        if (parameters.dependencyInjectionParams.isPresent) {
            // The list is spread into the vararg constructor. When the property is absent, the
            // fallback below gets no params and so uses the default Config.
            DefaultDependencyInjectionProvider(params = parameters.dependencyInjectionParams.get().toTypedArray())
        } else {
            DefaultDependencyInjectionProvider()
        }

    /**
     * The parameters of the build service.
     */
    interface Params : BuildServiceParameters {
        /**
         * Parameters to initialize the dependency injection provider.
         */
        val dependencyInjectionParams: ListProperty<DependencyInjectionParams>
    }
}

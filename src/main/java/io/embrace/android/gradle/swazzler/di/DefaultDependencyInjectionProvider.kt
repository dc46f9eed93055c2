/*
 * Builds and caches the plugin's shared objects: HTTP clients, JSON serializer, configuration,
 * network services and the build data sender. Each one is created lazily on first request and then
 * reused. Constructor parameters are indexed by class name, and the configuration comes from the
 * ConfigParams entry when one was passed. There are two network services. The default one runs on
 * a client with a 120-second write timeout. The other has muted logs, runs on a derived client
 * with a 3-second call limit, and feeds the build data sender.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Provides dependency injection support for the plugin.
 */
open class DefaultDependencyInjectionProvider(
    vararg params: DependencyInjectionParams,
) : DependencyInjectionProvider {
    private val logger = Logger.newLogger(DefaultDependencyInjectionProvider::class.java)

    /**
     * Lazy, so no client exists until a getter or the quick client asks for one; subclasses may
     * replace it by overriding its initializer.
     */
    private val _okhttpClient by lazy { initializeOkHttpClient() }
    private val _okHttpClientQuickResponsive by lazy { initializeOkHttpClientQuickResponsive() }
    private val _buildDataSender by lazy { initializeBuildDataSender() }
    /**
     * Used only by the build data sender, so those requests have muted logs and give up after
     * about 3 seconds.
     */
    private val _networkServiceLogMuted by lazy {
        initializeNetworkService(_okHttpClientQuickResponsive, _config, true)
    }
    private val _networkService by lazy { initializeNetworkService(_okhttpClient, _config) }
    private val _gson by lazy { initializeGson() }
    private val _config by lazy { initializeConfig() }
    /**
     * Filled eagerly in the constructor. The lazy initializers above read it only on first access,
     * after construction, so declaring it after them causes no uninitialized read.
     */
    private val _paramsMap = initializeParameters(*params)

    override fun getBuildDataSender(): BuildDataSender {
        return _buildDataSender
    }

    override fun getConfig(): Config {
        return _config
    }

    override fun getGson(): Gson {
        return _gson
    }

    override fun getNetworkService(): NetworkService {
        return _networkService
    }

    override fun getOkHttpClient(): OkHttpClient {
        return _okhttpClient
    }

    override fun tearDown() {
        // Nothing needed here
    }

    /**
     * Initializes the [OkHttpClient].
     */
    @VisibleForTesting
    protected open fun initializeOkHttpClient(): OkHttpClient {
        return OkHttpClient()
            .newBuilder()
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    private fun initializeGson(): Gson = Gson()

    /**
     * Creates the plugin configurations based on provided parameters.
     */
    @VisibleForTesting
    protected fun initializeConfig(): Config {
        logger.debug("Initializing Config")

        // The key has the same form initializeParameters stores, the KClass string, such as "class
        // io.embrace.android.gradle.swazzler.di.ConfigParams".
        val params = _paramsMap[ConfigParams::class.toString()]
        return if (params == null) {
            // No ConfigParams was passed, so Config's own defaults apply.
            Config()
        } else {
            logger.debug("Replacing host with:$params")
            Config(symbolStoreHostUrl = (params as ConfigParams).symbolStoreHostUrl)
        }
    }

    /**
     * Initializes the available params.
     */
    @VisibleForTesting
    protected fun initializeParameters(vararg params: DependencyInjectionParams):
        Map<String, DependencyInjectionParams> {
        val map = mutableMapOf<String, DependencyInjectionParams>()
        // Keyed by runtime class. If two params of the same class are passed, the later one
        // overwrites the earlier.
        params.forEach { setOfParams -> map[setOfParams::class.toString()] = setOfParams }
        return map
    }

    /**
     * Initializes the [BuildDataSender].
     */
    @VisibleForTesting
    protected fun initializeBuildDataSender(): BuildDataSender {
        return BuildDataSender(_networkServiceLogMuted, _gson)
    }

    /**
     * Initializes the [NetworkService].
     */
    @VisibleForTesting
    protected fun initializeNetworkService(
        okHttpClient: OkHttpClient,
        configuration: Config,
        muteLogs: Boolean = false,
    ): OkHttpNetworkService = OkHttpNetworkService(
        okHttpClient,
        configuration.symbolStoreHostUrl.getBaseUrl(),
        muteLogs,
    )

    /**
     * Initializes the [OkHttpClient] with quick timeout strategy.
     */
    @VisibleForTesting
    protected fun initializeOkHttpClientQuickResponsive(): OkHttpClient {
        // Derived from the base client, so it keeps the 120-second write timeout and adds a 3000
        // ms limit on each whole call.
        return _okhttpClient.newBuilder()
            .callTimeout(Duration.ofMillis(3000))
            .build()
    }
}

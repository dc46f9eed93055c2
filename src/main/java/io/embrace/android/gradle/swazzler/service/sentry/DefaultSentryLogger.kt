/*
 * Reports build diagnostics to Sentry through its static client. Construction initializes the
 * client and tags the Gradle and Android Gradle plugin versions. The other methods add tags,
 * breadcrumbs, exceptions or one-off events to that client. Tags set through addTag go on the
 * shared scope and attach to every later report, while sendEvent tags only its own event. close
 * shuts the shared client down, so it belongs after the last report.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import org.gradle.util.GradleVersion

private const val FLUSH_TIMEOUT_MS = 5000L
private const val OBFUSCATION_START_INDEX = 8
private const val SENTRY_TAG_APP_ID = "app-id"
private const val SENTRY_TAG_VARIANT = "variant"
private const val SENTRY_TAG_API_TOKEN = "api-token"
private const val SENTRY_TAG_SWAZZLE_VERSION = "swazzle-version"
private const val SENTRY_TAG_GRADLE_VERSION = "gradle-version"
private const val SENTRY_TAG_AGP_VERSION = "android-gradle-plugin-version"
private const val DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/41"

class DefaultSentryLogger : SentryLogger {
    private val logger = Logger.newLogger(DefaultSentryLogger::class.java)

    init {
        // Sentry.init sets up the process-wide static client, so each new instance reconfigures
        // the one client all instances share.
        Sentry.init {
            it.dsn = DSN
            it.addInAppInclude("io.embrace")
            it.environment = "prod"
            it.flushTimeoutMillis = FLUSH_TIMEOUT_MS
            it.release = "0.9.0"
            it.tracesSampleRate = 1.0
        }

        // These are set after init so they land on the scope that init creates.
        addTag(SENTRY_TAG_GRADLE_VERSION, GradleVersion.current())
        addTag(SENTRY_TAG_AGP_VERSION, AgpVersion.CURRENT.version)
    }

    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        // A failure in any getter or tag call skips the remaining tags but keeps those already
        // set. It is logged as a warning instead of failing the build.
        kotlin.runCatching {
            addTag("build_cache_enabled", buildStaticData.isBuildCacheEnabled)
            addTag("agp_cache_enabled", buildStaticData.isAgpCacheEnabled)
            addTag("config_cache_enabled", buildStaticData.isConfigCacheEnabled)
            addTag("gradle_command", buildStaticData.userGradleCommand)
            addTag("parallel_exec_enabled", buildStaticData.isGradleParallelExecutionEnabled)
            addTag("jvm_args", buildStaticData.jvmArgs)
            addTag("operating_system", buildStaticData.operatingSystem)
            addTag("build_env", buildStaticData.buildEnvironment)
            addTag("jre_version", buildStaticData.jreVersion)
            addTag("jdk_version", buildStaticData.jdkVersion)
        }.onFailure {
            logger.warn("Failed to set static data on Sentry, continuing...", it)
        }
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        // only the first characters of the token are reported, the rest is masked
        val tokenMask = (OBFUSCATION_START_INDEX until 32).joinToString(separator = "") { "*" }
        // Keys carry the variant, so several variants can be tagged side by side. A token
        // "abcdefgh…" is reported as "abcdefgh" followed by 24 asterisks, and a token under 8
        // characters makes substring throw.
        addTag("$SENTRY_TAG_API_TOKEN-$variant", apiToken.substring(0, OBFUSCATION_START_INDEX) + tokenMask)
        addTag("$SENTRY_TAG_APP_ID-$variant", appId)
    }

    @Synchronized
    private fun addTag(key: String, value: Any?) {
        // Blank keys are dropped, and a null value is sent as the text "null".
        if (key.isNotBlank()) Sentry.setTag(key, value.toString())
    }

    @Synchronized
    override fun addBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }

    @Synchronized
    override fun sendException(throwable: Throwable) {
        try {
            Sentry.captureException(throwable)
        } catch (e: Exception) {
            logger.error("An exception was thrown by the Sentry client while attempting to send an exception.", e)
        }
    }

    override fun sendEvent(
        level: SentryLevel,
        message: String,
        appId: String,
        swazzlerVersion: String,
        variant: String
    ) {
        val event = SentryEvent().apply {
            this.message = Message().apply {
                this.message = message
            }
            this.level = level
            // These tags live on this event only and do not touch the shared scope.
            setTag(SENTRY_TAG_APP_ID, appId)
            setTag(SENTRY_TAG_SWAZZLE_VERSION, swazzlerVersion)
            setTag(SENTRY_TAG_VARIANT, variant)
        }
        Sentry.captureEvent(event)
    }

    override fun close() {
        Sentry.close()
    }
}

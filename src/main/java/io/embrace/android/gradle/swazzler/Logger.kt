package io.embrace.android.gradle.swazzler

import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logging

/**
 * Plugin logger over Gradle's logging. A message at or above the Embrace log level is shown at
 * least at Gradle's LIFECYCLE level; below it, it keeps its own Gradle level.
 */
class Logger<T> private constructor(clazz: Class<T>) {

    private val delegate = Logging.getLogger(clazz)

    /**
     * Ordered from the most to the least verbose.
     */
    enum class EmbraceLogLevel(internal val gradleLevel: LogLevel) {
        DEBUG(LogLevel.DEBUG), INFO(LogLevel.INFO), WARN(LogLevel.WARN), ERROR(LogLevel.ERROR);

        companion object {
            @JvmField
            val DEFAULT = WARN

            @JvmStatic
            fun forName(name: String?): EmbraceLogLevel? = values().firstOrNull { it.name.equals(name?.trim(), true) }
        }
    }

    fun debug(message: String) = log(EmbraceLogLevel.DEBUG, message, null)
    fun debug(message: String, throwable: Throwable?) = log(EmbraceLogLevel.DEBUG, message, throwable)
    fun info(message: String) = log(EmbraceLogLevel.INFO, message, null)
    fun info(message: String, throwable: Throwable?) = log(EmbraceLogLevel.INFO, message, throwable)
    fun warn(message: String) = log(EmbraceLogLevel.WARN, message, null)
    fun warn(message: String, throwable: Throwable?) = log(EmbraceLogLevel.WARN, message, throwable)
    fun error(message: String) = log(EmbraceLogLevel.ERROR, message, null)
    fun error(message: String, throwable: Throwable?) = log(EmbraceLogLevel.ERROR, message, throwable)

    private fun log(level: EmbraceLogLevel, message: String, throwable: Throwable?) {
        val gradleLevel = if (level >= embraceLogLevel && level.gradleLevel < LogLevel.LIFECYCLE) {
            LogLevel.LIFECYCLE
        } else {
            level.gradleLevel
        }
        delegate.log(gradleLevel, "[embrace] $message", throwable)
    }

    companion object {
        @Volatile
        private var embraceLogLevel = EmbraceLogLevel.DEFAULT

        @JvmStatic
        fun <T> newLogger(clazz: Class<T>): Logger<T> = Logger(clazz)

        /**
         * An unknown or absent name sets the default level.
         */
        @JvmStatic
        fun setEmbraceLogLevel(name: String?) {
            embraceLogLevel = EmbraceLogLevel.forName(name) ?: EmbraceLogLevel.DEFAULT
        }
    }
}

/*
 * Reads system properties and environment variables. A SecurityException or
 * IllegalArgumentException becomes a debug log and a null result, so callers only have to handle
 * null.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger

/**
 * Class that wraps functionalities of the [System] library.
 */
class SystemWrapper {
    private val logger = Logger.newLogger(SystemWrapper::class.java)

    fun getProperty(key: String): String? {
        var value: String? = null
        try {
            value = System.getProperty(key)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $key", e)
        } catch (e: IllegalArgumentException) {
            logger.debug("IllegalArgumentException thrown while trying to get system property $key", e)
        }
        return value
    }

    fun getenv(name: String): String? {
        var value: String? = null
        try {
            value = System.getenv(name)
        } catch (e: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $name", e)
        }
        return value
    }
}

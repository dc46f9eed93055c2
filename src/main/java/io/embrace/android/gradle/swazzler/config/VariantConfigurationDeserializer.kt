/*
 * Turns a parsed JSON configuration into a VariantConfiguration for one variant and checks the
 * values on the way. deserialize reads each top-level key in turn. Faults in app_id, api_token,
 * sdk_config and unity abort with a SwazzlerException that names the key, while a bad ndk_enabled
 * is only logged. The sdk_config object is checked section by section by validateSdkConfig, which
 * logs problems instead of failing, and then kept as raw JSON text. The variant name and version
 * given to the constructor are copied into the result unchanged.
 */
package io.embrace.android.gradle.swazzler.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.lang.reflect.Type

/**
 * Custom deserializer to convert the JSON into a VariantConfiguration with appropriate validations.
 */
class VariantConfigurationDeserializer(
    val logger: Logger<*>,
    private val variantName: String?,
    private val variantVersion: String?
) : JsonDeserializer<VariantConfiguration> {

    /**
     * JSON key names: the first five are top-level keys, the next six are sections inside
     * sdk_config, and the last is a key inside the unity object.
     */
    companion object {
        private const val JSON_APP_ID_KEY = "app_id"
        private const val JSON_API_TOKEN_KEY = "api_token"
        private const val JSON_NDK_ENABLED_KEY = "ndk_enabled"
        private const val JSON_SDK_CONFIG_KEY = "sdk_config"
        private const val JSON_TAPS_KEY = "taps"
        private const val JSON_NETWORKING_KEY = "networking"
        private const val JSON_SESSION_KEY = "session"
        private const val JSON_CRASH_HANDLER_KEY = "crash_handler"
        private const val JSON_ANR_KEY = "anr"
        private const val JSON_STARTUP_KEY = "startup_moment"
        private const val JSON_UNITY_KEY = "unity"
        private const val JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY = "symbols_archive_name"
    }

    @Suppress("ComplexMethod", "ThrowsCount")
    @Throws(JsonParseException::class)
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): VariantConfiguration {
        // A root that is not a JSON object makes this call throw, and nothing in this method
        // catches it, so the error reaches the caller without the key-specific wrapping used
        // below.
        val jsonObject = json.asJsonObject

        // Left null when the key is absent. A value that asString cannot read, such as an object,
        // array or JSON null, is rethrown as a SwazzlerException naming app_id.
        var appId: String? = null
        try {
            if (jsonObject.has(JSON_APP_ID_KEY)) {
                appId = jsonObject.get(JSON_APP_ID_KEY).asString
            }
        } catch (ex: Exception) {
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_APP_ID_KEY, ex.localizedMessage
                )
            )
        }

        // Read the same way as app_id: null when missing, and a SwazzlerException naming api_token
        // when the value cannot be read as a string.
        var apiToken: String? = null
        try {
            if (jsonObject.has(JSON_API_TOKEN_KEY)) {
                apiToken = jsonObject.get(JSON_API_TOKEN_KEY).asString
            }
        } catch (ex: Exception) {
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_API_TOKEN_KEY, ex.localizedMessage
                )
            )
        }

        // This is the only top-level field that does not abort the build. On a parse failure the
        // error is logged and ndkEnabled stays null, the same as when the key is absent.
        var ndkEnabled: Boolean? = null
        try {
            if (jsonObject.has(JSON_NDK_ENABLED_KEY)) {
                ndkEnabled = validateBoolean(jsonObject.get(JSON_NDK_ENABLED_KEY))
            }
        } catch (ex: Exception) {
            logger.error(
                String.format(
                    "The boolean field %s cannot be parsed. Please check the Embrace configuration file.",
                    JSON_NDK_ENABLED_KEY
                )
            )
        }

        // Holds the sdk_config object as serialized JSON text, or null when the key is absent.
        var sdkConfig: String? = null
        try {
            if (jsonObject.has(JSON_SDK_CONFIG_KEY)) {
                val sdkConfigJsonElement = jsonObject.get(JSON_SDK_CONFIG_KEY)

                // need to check the JSON element is not a JSON Null as this returns true for asJsonObject when the value is null.
                if (sdkConfigJsonElement.isJsonNull) {
                    // This exception is thrown inside the surrounding try, so the catch below
                    // wraps it again. The final message therefore begins "An error occurred when
                    // reading sdk_config:".
                    throw SwazzlerException(
                        String.format(
                            "The boolean field %s cannot be parsed. Please check the Embrace configuration file.",
                            JSON_SDK_CONFIG_KEY
                        )
                    )
                }

                // If sdk_config is not an object, for example a string or a number, this call
                // throws. The catch below turns that into a SwazzlerException.
                val sdkConfigJsonObject = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY)
                // validateSdkConfig only logs what it finds, so wrongly typed nested values still
                // let the raw sdk_config text through.
                validateSdkConfig(sdkConfigJsonObject)
                // The object is written back out with toString, so the text is Gson's compact form
                // of the parsed tree and not the original formatting of the file.
                sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString()
            }
        } catch (ex: Exception) {
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_SDK_CONFIG_KEY, ex.localizedMessage
                )
            )
        }

        // Stays null when there is no unity key. When the key is present, the result is built even
        // if symbols_archive_name is absent.
        var unityConfig: UnityConfig? = null
        try {
            if (jsonObject.has(JSON_UNITY_KEY)) {
                val builder = UnityConfig.newBuilder()
                val unityConfigObject = jsonObject.getAsJsonObject(JSON_UNITY_KEY)
                if (unityConfigObject.has(JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY)) {
                    val symbolsArchiveName =
                        unityConfigObject.get(JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY).asString

                    // An empty string is rejected here. This SwazzlerException is also caught and
                    // wrapped by the catch below, so its text is appended to "An error occurred
                    // when reading unity config:".
                    if (symbolsArchiveName.isNullOrEmpty()) {
                        throw SwazzlerException(
                            "Failed to read Unity config. The unity:$JSON_UNITY_SYMBOLS_ARCHIVE_NAME_KEY " +
                                "cannot be an empty string. Please set a valid value or remove the key from " +
                                "your embrace-config.json file."
                        )
                    }
                    builder.withSymbolsArchiveName(symbolsArchiveName)
                }

                unityConfig = builder.build()
            }
        } catch (ex: Exception) {
            throw SwazzlerException(
                String.format(
                    "An error occurred when reading %s config: %s",
                    JSON_UNITY_KEY, ex.localizedMessage
                )
            )
        }

        // Fields that were missing or left unset are passed on as null. variantName and
        // variantVersion come from the constructor, not from the JSON.
        return VariantConfiguration(
            appId,
            apiToken,
            ndkEnabled,
            sdkConfig,
            unityConfig,
            variantName,
            variantVersion
        )
    }

    /**
     * Take a sdk_config JsonElement and validate that any required fields are present and that
     * values of any Json fields are of the correct type.
     */
    @Suppress("TooGenericExceptionCaught") // this a helper method, we just wish to parse and warn on any of the fields present
    private fun validateSdkConfig(jsonObject: JsonObject) {
        // Each section is checked in its own try block, so a fault in one section is logged and
        // the remaining sections are still checked. The values returned by the validators are
        // discarded, because this method only reports type problems.
        try {
            if (jsonObject.has(JSON_CRASH_HANDLER_KEY)) {
                // When a section is not an object, getAsJsonObject throws and the whole section is
                // reported through the log. The same holds for every section below.
                if (jsonObject.get(JSON_CRASH_HANDLER_KEY).getAsJsonObject()
                        .has("enabled")
                ) {
                    validateBoolean(
                        jsonObject.get(JSON_CRASH_HANDLER_KEY).getAsJsonObject()
                            .get("enabled")
                    )
                }
            }
        } catch (ex: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_CRASH_HANDLER_KEY, ex.localizedMessage
                )
            )
        }

        // Checks that networking.capture_request_content_length is a boolean in one of the forms
        // validateBoolean accepts.
        try {
            if (jsonObject.has(JSON_NETWORKING_KEY)) {
                if (jsonObject.get(JSON_NETWORKING_KEY).getAsJsonObject()
                        .has("capture_request_content_length")
                ) {
                    validateBoolean(
                        jsonObject.get(JSON_NETWORKING_KEY).getAsJsonObject()
                            .get("capture_request_content_length")
                    )
                }
            }
        } catch (ex: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_NETWORKING_KEY, ex.localizedMessage
                )
            )
        }

        try {
            if (jsonObject.has(JSON_SESSION_KEY)) {
                if (jsonObject.get(JSON_SESSION_KEY).getAsJsonObject()
                        .has("async_end")
                ) {
                    validateBoolean(
                        jsonObject.get(JSON_SESSION_KEY).getAsJsonObject()
                            .get("async_end")
                    )
                }
                // If async_end fails validation, the throw skips this check, so
                // max_session_seconds goes unchecked in that run.
                if (jsonObject.get(JSON_SESSION_KEY).getAsJsonObject()
                        .has("max_session_seconds")
                ) {
                    validateInteger(
                        jsonObject.get(JSON_SESSION_KEY).getAsJsonObject()
                            .get("max_session_seconds")
                    )
                }
            }
        } catch (ex: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_SESSION_KEY, ex.localizedMessage
                )
            )
        }

        // If automatically_end fails, take_screenshot in the same section is not checked, because
        // both share one try block.
        try {
            if (jsonObject.has(JSON_STARTUP_KEY)) {
                if (jsonObject.get(JSON_STARTUP_KEY).getAsJsonObject()
                        .has("automatically_end")
                ) {
                    validateBoolean(
                        jsonObject.get(JSON_STARTUP_KEY).getAsJsonObject()
                            .get("automatically_end")
                    )
                }
                if (jsonObject.get(JSON_STARTUP_KEY).getAsJsonObject()
                        .has("take_screenshot")
                ) {
                    validateBoolean(
                        jsonObject.get(JSON_STARTUP_KEY).getAsJsonObject()
                            .get("take_screenshot")
                    )
                }
            }
        } catch (ex: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_STARTUP_KEY, ex.localizedMessage
                )
            )
        }

        // Checks that taps.capture_coordinates is a boolean in one of the forms validateBoolean
        // accepts.
        try {
            if (jsonObject.has(JSON_TAPS_KEY)) {
                if (jsonObject.get(JSON_TAPS_KEY).getAsJsonObject()
                        .has("capture_coordinates")
                ) {
                    validateBoolean(
                        jsonObject.get(JSON_TAPS_KEY).getAsJsonObject()
                            .get("capture_coordinates")
                    )
                }
            }
        } catch (ex: Exception) {
            logger.error(
                String.format(
                    "An error occurred when reading %s: %s",
                    JSON_TAPS_KEY, ex.localizedMessage
                )
            )
        }
    }

    /**
     * Checks to see if json is parsable as an int and throws exception if not.
     */
    @Suppress("TooGenericExceptionCaught") // we parse out any exception as we just throw out a generic JsonParseException
    @Throws(JsonParseException::class)
    private fun validateInteger(json: JsonElement): Int {
        try {
            // Gson's asInt also parses a string primitive, so both 30 and "30" pass. "thirty", an
            // object or an array ends in the catch below.
            return json.asInt
        } catch (ex: Exception) {
            // Every kind of failure is reduced to the same message, and the original cause is not
            // attached.
            throw JsonParseException("Invalid integer")
        }
    }

    /**
     * Checks to see if json is correct boolean type or
     * if the boolean is represented as a string "true" or "false ignoring case"
     * or if the boolean is represented as a number 0 or 1
     * and throws exception if not.
     */
    @Suppress("ThrowsCount")
    @Throws(JsonParseException::class)
    fun validateBoolean(json: JsonElement?): Boolean {
        // The cast comes before any type check. A null argument, an object or an array therefore
        // fails with a cast exception, not JsonParseException, and callers rely on catching the
        // general Exception.
        if ((json as JsonPrimitive).isBoolean) {
            return json.asBoolean
        } else if (json.isString) {
            // The string is compared ignoring case, so "True" and "FALSE" are accepted. "yes" or
            // "1" as strings throw.
            val booleanAsString = json.asString
            if (booleanAsString.equals(
                    "true",
                    ignoreCase = true
                )
            ) {
                return true
            } else if (booleanAsString.equals(
                    "false",
                    ignoreCase = true
                )
            ) {
                return false
            } else {
                throw JsonParseException("Invalid boolean")
            }
        } else {
            // The remaining primitives are numbers, read through asInt. For example, 1 gives true,
            // 0 gives false, and 2 throws "Invalid boolean". A number that asInt cannot read also
            // throws, but from asInt itself.
            val booleanAsNumber = json.asInt
            if (booleanAsNumber == 0) {
                return false
            } else if (booleanAsNumber == 1) {
                return true
            } else {
                throw JsonParseException("Invalid boolean")
            }
        }
    }
}

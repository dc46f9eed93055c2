/*
 * Supplies a variant's configuration as a Gradle Provider backed by a ValueSource, which Gradle
 * runs when the value is needed. buildProvider passes the project folder and data taken from the
 * variant as the source's parameters. obtain finds the config file, parses it with Gson through
 * VariantConfigurationDeserializer, and turns bad or empty JSON into SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.VariantConfigurationDeserializer
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.gradle.api.file.Directory
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters

/**
 * Reads a variant's configuration inside a Gradle [ValueSource], so Gradle tracks the file.
 */
class VariantConfigurationBuilderForValueSource(
    private val projectDirectory: Directory,
    private val providerFactory: ProviderFactory
) : VariantConfigurationBuilder() {

    override fun buildProvider(variant: ApplicationVariant): Provider<VariantConfiguration> =
        providerFactory.of(VariantConfigurationValueSource::class.java) { spec ->
            spec.parameters.projectDirectory.set(projectDirectory)
            spec.parameters.variantData.set(AndroidCompactedVariantData.from(variant))
        }

    /**
     * It is abstract because Gradle creates the instance and supplies the parameters object
     * itself.
     */
    abstract class VariantConfigurationValueSource :
        ValueSource<VariantConfiguration, VariantConfigurationValueSource.Params> {

        interface Params : ValueSourceParameters {
            val projectDirectory: DirectoryProperty
            val variantData: Property<AndroidCompactedVariantData>
        }

        private val logger = Logger.newLogger(VariantConfigurationValueSource::class.java)

        /**
         * The build type's folder comes before src/main. Null when neither holds the file.
         */
        override fun obtain(): VariantConfiguration? {
            val variant = parameters.variantData.get()
            val directory = parameters.projectDirectory.get()
            val finders = listOf(
                VariantBuildTypeConfigurationFileFinder(variant, directory),
                DefaultConfigurationFileFinder(directory)
            )
            // Finders are tried in list order and the first file found wins, so later finders are
            // not asked.
            val file = finders.firstNotNullOfOrNull { it.find() }
            if (file == null) {
                // A missing file is logged with every path that was tried and yields null instead
                // of an exception.
                logger.error(
                    "No $CONFIG_FILE_NAME found for variant=${variant.name}. Looked for: " +
                        finders.flatMap { it.candidates() }.joinToString()
                )
                return null
            }
            logger.debug("Reading ${file.path} for variant=${variant.name}")
            // Gson is built per call with the custom deserializer registered, and that
            // deserializer also receives the variant's name and version name.
            val gson = GsonBuilder().registerTypeAdapter(
                VariantConfiguration::class.java,
                VariantConfigurationDeserializer(logger, variant.name, variant.versionName)
            ).create()
            return try {
                // fromJson returns null for empty input, which is reported as an empty file.
                gson.fromJson(file.readText(), VariantConfiguration::class.java)
                    ?: throw SwazzlerException("${file.path} is empty.")
            } catch (e: JsonParseException) {
                throw SwazzlerException("${file.path} is not a valid JSON object: ${e.message}", e)
            } catch (e: IllegalStateException) {
                throw SwazzlerException("${file.path} is not a valid JSON object: ${e.message}", e)
            }
        }
    }
}

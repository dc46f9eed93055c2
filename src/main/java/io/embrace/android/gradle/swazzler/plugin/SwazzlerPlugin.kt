/*
 * Entry point of a Gradle plugin that instruments Android application builds and wires per-variant
 * settings into an internal extension. Applying it first does setup that needs no Android plugin:
 * it checks for deprecated JSON configuration, records the configuration phase, creates the
 * "swazzler" extension, and builds a shared build id provider and a list property of variant
 * configurations that the Sentry logger and build reporter read later. The rest is deferred with
 * withPlugin until the Android application plugin is present; that step picks the instrumentation
 * API, fills the internal extension and registers tasks for each variant. Dependency installation
 * waits for afterEvaluate. Failures are wrapped, reported and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilderForValueSource
import io.embrace.android.gradle.swazzler.di.SetupDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.instrumentation.AsmCompatibilityHelper
import io.embrace.android.gradle.swazzler.instrumentation.registerAsmTasks
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildid.buildBuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.SetupExecutionPhaseBuildReporter
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.SetupGradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.dependency.installDependencies
import io.embrace.android.gradle.swazzler.plugin.dependency.installStrategies
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.extension.utils.BuildIdToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ConfigToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectNotSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.ProjectSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantDataToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.utils.VariantSmartConfigurationToEmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.plugin.oldtransform.registerOldTransformTasks
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SetupExecutionPhaseSentryLogger
import io.embrace.android.gradle.swazzler.testcheckpoints.SetupTestCheckpoints
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.DeprecationsVerificator
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Plugin id passed to withPlugin; the deferred configuration block runs only once a plugin with
 * this id has been applied to the project.
 */
private const val ANDROID_APPLICATION_PLUGIN = "com.android.application"
private const val EXTENSION_SWAZZLER = "swazzler"
/**
 * Public key used to look up the Android extension in project.properties; the value found is cast
 * to AppExtension.
 */
const val PROPERTY_KEY_ANDROID = "android"

class SwazzlerPlugin : Plugin<Project> {
    private val logger: Logger<SwazzlerPlugin> = Logger.newLogger(SwazzlerPlugin::class.java)

    /**
     * Assigned in apply before the withPlugin block, so it is initialized for every caller of
     * handlePluginException, which all run inside that block or in afterEvaluate.
     */
    private lateinit var testCheckpoints: SwazzlerTestCheckPoints
    /**
     * Nullable because it is only created inside the deferred block; handlePluginException uses a
     * safe call, so a failure thrown before it is assigned is not passed to it.
     */
    private var buildReporter: BuildReporter? = null
    /**
     * Assigned in apply and read both by handlePluginException and by the per-variant smart
     * configuration action.
     */
    private lateinit var sentryLogger: SentryLogger

    override fun apply(project: Project) {
        // Runs before anything else, so the deprecated JSON check happens even if the Android
        // application plugin is never applied.
        DeprecationsVerificator.verifySwazzlerJsonConfiguration(
            projectDirectory = project.layout.projectDirectory
        )

        val gradlePhaseInfoProvider = SetupGradlePhaseInfo.build(project)
        // Executed during the Configuration phase of Gradle
        logger.info("Gradle configuration phase running")
        gradlePhaseInfoProvider.get().onConfigurationPhaseRan()

        val system = SystemWrapper()
        val swazzlerExtension = project.extensions
            .create(EXTENSION_SWAZZLER, SwazzlerExtension::class.java, project)

        logger.debug("Swazzler extension successfully created")

        // The empty convention means the list reads as empty when no variant has been added;
        // providers are appended for each variant further down.
        val variantConfigurationListProperty = project.objects
            .listProperty(VariantConfiguration::class.java)
            .convention(emptyList())

        // Created before the deferred block because the Sentry logger below needs it; it is a
        // Provider, so its value is resolved only when read.
        val buildIdProvider = initializeBuildIdProvider(project)

        // Receives the variant list and build id provider while they are still empty or
        // unresolved; the values they hold are read later.
        sentryLogger = SetupExecutionPhaseSentryLogger().invoke(
            project,
            system,
            variantConfigurationListProperty,
            buildIdProvider
        )

        // Checkpoints live under the root project directory and are enabled or disabled by the
        // project's test checkpoint setting.
        testCheckpoints = SetupTestCheckpoints().invoke(
            project,
            project.rootProject.layout.projectDirectory,
            project.isTestCheckpointsEnabled()
        )
        testCheckpoints.started()

        Logger.setEmbraceLogLevel(project.getLogLevel())
        logger.info(
            "Embrace plugin entry point for project=${project.name}. " +
                "Will not configure until android application plugin has been applied."
        )
        // Registering configuration block in `withPlugin`, so it can be deferred right after
        // application plugin has been applied.
        // Any logic that is not necessary to be executed after application plugin has been
        // applied goes outside this `withPlugin` block.
        project.pluginManager.withPlugin(ANDROID_APPLICATION_PLUGIN) { _ ->
            logger.info(
                "Android Application plugin has been applied for project=${project.name}. " +
                    "Starting to configure embrace plugin."
            )
            // Any exception in the deferred setup goes to handlePluginException, which reports it
            // and rethrows it wrapped, so the build still fails.
            try {
                val config = buildConfig(project)
                // If the property is missing or is not an AppExtension, the cast throws and the
                // catch below reports it.
                val androidExtension = project.properties[PROPERTY_KEY_ANDROID] as AppExtension
                logger.debug("Android extension obtained.")

                // The internal extension must exist before the extensions.configure calls below,
                // which look it up by type; its variants container is set right after creation.
                project.extensions.create(
                    "embrace-internal",
                    EmbraceExtensionInternal::class.java,
                    project.objects
                ).apply {
                    variants = project.objects.domainObjectContainer(
                        EmbraceExtensionInternal.VariantExtension::class.java
                    )
                }
                logger.debug("Embrace extension successfully created")
                val deps = SetupDependencyInjectionProvider().invoke(project, config)
                // Fixes the list's value at its first read; changes made after that fail, so every
                // variant must be added before any consumer queries it.
                variantConfigurationListProperty.finalizeValueOnRead()
                buildReporter = SetupExecutionPhaseBuildReporter().invoke(
                    project,
                    system,
                    deps,
                    variantConfigurationListProperty,
                    buildIdProvider,
                    gradlePhaseInfoProvider
                )

                logger.debug("About to register swazzling.")
                // Instrumentation is registered once for the project, before the per-variant
                // callbacks are set up.
                registerSwazzling(
                    androidExtension = androidExtension,
                    swazzlerExtension = swazzlerExtension,
                    project = project,
                    config = config
                )

                val variantConfigurationProviderFactory = VariantConfigurationBuilderForValueSource(
                    projectDirectory = project.layout.projectDirectory,
                    providerFactory = project.providers
                )

                logger.info("About to configure each variant")
                // Project-level settings are applied to the internal extension before any
                // variant-level ones.
                project.configureEmbraceExtensionInternalForProject(swazzlerExtension)
                // One action instance is shared by every variant.
                val taskRegistrationAction = TaskRegistrationAction(project)
                // configureEach runs the block for variants that already exist and for any added
                // later; each run has its own try so a single failing variant is reported with its
                // exception.
                androidExtension.applicationVariants.configureEach { applicationVariant ->
                    try {
                        logger.info("Configuring variant=${applicationVariant.name}")

                        logger.debug("Adding buildId for variant=${applicationVariant.name}")
                        // Calling get() resolves the build id provider now, so a build id is added
                        // under each variant's name as the variant is configured.
                        buildIdProvider.get().addBuildIdFor(applicationVariant.name)
                        val variantConfigurationProvider =
                            variantConfigurationProviderFactory.buildVariantConfiguration(
                                variant = applicationVariant
                            )

                        configureEmbraceExtensionInternalForVariant(
                            variant = applicationVariant,
                            variantConfigurationProvider = variantConfigurationProvider,
                            buildIdProvider = buildIdProvider,
                            config = config,
                            androidExtension = androidExtension,
                            project = project,
                            swazzlerExtension = swazzlerExtension
                        )

                        // Appends this variant's configuration provider to the shared list that
                        // the Sentry logger and build reporter were given; this has to happen
                        // before the list is first read.
                        GradleCompatibilityHelper.add(
                            container = variantConfigurationListProperty,
                            provider = variantConfigurationProvider
                        )

                        logger.debug("About to execute TaskRegistrationAction for variant=${applicationVariant.name}")
                        taskRegistrationAction.execute(applicationVariant)
                        logger.debug("Successfully executed TaskRegistrationAction for variant=${applicationVariant.name}")
                        logger.info("Successfully configured variant=${applicationVariant.name}")
                    } catch (e: Exception) {
                        handlePluginException(e)
                    }
                }
                logger.info("Registering Project's after evaluation listener.")
                // Dependency installation is deferred until the build script has been evaluated.
                project.afterEvaluate { evaluatedProject ->
                    onProjectEvaluated(evaluatedProject)
                }

                // Reached only if nothing above threw; variant callbacks and the afterEvaluate
                // listener may still run after this point.
                testCheckpoints.finished()
            } catch (e: Exception) {
                handlePluginException(e)
            }
        }
    }

    /**
     * Runs from afterEvaluate; its own try sends failures through the same reporting path as
     * configuration errors.
     */
    private fun onProjectEvaluated(evaluatedProject: Project) {
        try {
            logger.info("Project=${evaluatedProject.name} has been evaluated, Embrace.io tasks will try to get registered.")
            registerDependencyManager(project = evaluatedProject)
            logger.info("Successfully configured Embrace.io swazzler plugin.")
        } catch (e: Exception) {
            handlePluginException(e)
        }
    }

    /**
     * extensions.configure runs each action right away against the existing
     * EmbraceExtensionInternal, so the smart action is applied first and the not-smart action
     * second.
     */
    private fun Project.configureEmbraceExtensionInternalForProject(swazzlerExtension: SwazzlerExtension) {
        extensions
            .configure(
                EmbraceExtensionInternal::class.java,
                ProjectSmartConfigurationToEmbraceExtensionInternal(
                    project = this,
                    swazzlerExtension = swazzlerExtension
                )
            )

        extensions
            .configure(
                EmbraceExtensionInternal::class.java,
                ProjectNotSmartConfigurationToEmbraceExtensionInternal(
                    swazzlerExtension = swazzlerExtension
                )
            )
    }

    /**
     * Applies five configure actions for one variant, in a fixed order, to the internal extension;
     * the compacted variant data is built once and shared by the variant-data action and the
     * smart-configuration action.
     */
    private fun configureEmbraceExtensionInternalForVariant(
        variant: ApplicationVariant,
        variantConfigurationProvider: Provider<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        config: Config,
        androidExtension: AppExtension,
        project: Project,
        swazzlerExtension: SwazzlerExtension
    ) {
        val variantData = AndroidCompactedVariantData.from(variant)
        val extensions = project.extensions
        extensions
            .configure(
                EmbraceExtensionInternal::class.java,
                VariantConfigurationToEmbraceExtensionInternal(
                    variantName = variant.name,
                    variantConfigurationProvider = variantConfigurationProvider,
                    objectFactory = project.objects,
                    providerFactory = project.providers
                )
            )

        extensions
            .configure(
                EmbraceExtensionInternal::class.java,
                VariantDataToEmbraceExtensionInternal(
                    variantName = variant.name,
                    variantData = variantData,
                    buildDir = project.layout.buildDirectory,
                    objectFactory = project.objects
                )
            )

        extensions
            .configure(
                EmbraceExtensionInternal::class.java,
                BuildIdToEmbraceExtensionInternal(
                    variantName = variant.name,
                    buildIdProvider = buildIdProvider,
                    objectFactory = project.objects,
                    providerFactory = project.providers
                )
            )

        extensions
            .configure(
                EmbraceExtensionInternal::class.java,
                ConfigToEmbraceExtensionInternal(
                    config = config
                )
            )

        extensions
            .configure(
                EmbraceExtensionInternal::class.java,
                VariantSmartConfigurationToEmbraceExtensionInternal(
                    variantConfigurationProvider = variantConfigurationProvider,
                    variantInfo = variantData,
                    androidExtension = androidExtension,
                    project = project,
                    sentryLogger = sentryLogger,
                    swazzlerExtension = swazzlerExtension
                )
            )
    }

    /**
     * Chooses between the ASM instrumentation API and the older Transform API, based on what
     * AsmCompatibilityHelper reports for this project; exactly one of the two is registered.
     */
    private fun registerSwazzling(
        androidExtension: AppExtension,
        swazzlerExtension: SwazzlerExtension,
        project: Project,
        config: Config
    ) {
        if (AsmCompatibilityHelper.shouldUseASM(project)) {
            logger.info("Using AGP ASM API for Swazzling")
            registerAsmTasks(
                project = project,
                swazzlerExtension = swazzlerExtension
            )
            logger.debug("Successfully registered AGP ASM API")
        } else {
            logger.info("Using Transform API for Swazzling")
            // The Transform-based registration is deprecated, so the warning is suppressed for
            // this call only.
            @Suppress("DEPRECATION")
            registerOldTransformTasks(
                project,
                androidExtension,
                swazzlerExtension,
                config
            )
            logger.debug("Successfully registered Old Transform API")
        }
    }

    /**
     * Builds the single build id provider used for all tasks and variants of the project.
     */
    private fun initializeBuildIdProvider(project: Project): Provider<BuildIdProvider> {
        logger.debug("Creating build id provider that will be used for all tasks")
        val buildIdProvider = project.buildBuildIdProvider()
        logger.debug("Successfully created build id provider")
        return buildIdProvider
    }

    /**
     * Wraps the error in a SwazzlerException, records the original exception in test checkpoints
     * and the build reporter (if one was created), sends the wrapped one to Sentry, then throws
     * the wrapped exception. It never returns normally. Note that the configureEach and
     * afterEvaluate handlers also throw from inside Gradle callbacks.
     */
    private fun handlePluginException(exception: Exception) {
        val swazzlerException = SwazzlerException(
            "An exception was thrown while configuring SwazzlerPlugin.",
            exception
        )
        testCheckpoints.exception(exception)
        sentryLogger.sendException(
            throwable = swazzlerException
        )
        buildReporter?.onException(exception)
        throw swazzlerException
    }

    /**
     * Uses the project's base URL as the symbol store host when it is set and not blank; for
     * example null, "" or "   " all give a default Config().
     */
    private fun buildConfig(project: Project): Config {
        logger.debug("Initializing config")
        val baseUrl = project.getBaseUrl()
        return if (!baseUrl.isNullOrBlank()) {
            logger.debug("Replacing host with:$baseUrl")
            Config(symbolStoreHostUrl = baseUrl)
        } else {
            Config()
        }
    }

    /**
     * Installs dependencies using the installStrategies list, after the project has been
     * evaluated.
     */
    private fun registerDependencyManager(project: Project) {
        logger.info("Will use new dependencies installer")
        project.installDependencies(installStrategies)
    }
}

/*
 * Registers the plugin's ASM class visitor factory with AGP, calling the configuring methods
 * through reflection so either API layout works. shouldUseASM gates this route.
 * setAsmFramesComputationMode and transformClassesWith both go through invoke. invoke calls the
 * named method on the object from getInstrumentation when Component has that getter, and on the
 * variant otherwise. It wraps any reflective failure in TransformClassesWithReflectionException.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.api.variant.Component
import com.android.build.api.variant.Variant
import io.embrace.android.gradle.swazzler.plugin.gradleProperty
import org.gradle.api.Project

private const val PROPERTY_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"

/**
 * Thrown when AGP's instrumentation methods cannot be reached or called.
 */
class TransformClassesWithReflectionException(cause: Throwable) :
    RuntimeException("Unable to call AGP's transformClassesWith", cause)

/**
 * Reaches AGP's instrumentation API: on the variant's `instrumentation` (AGP 7.2 and later) or on
 * the variant itself (AGP 7.0 and 7.1).
 */
object AsmCompatibilityHelper {

    /**
     * True when AGP offers the instrumentation API and the project does not turn it off.
     */
    fun shouldUseASM(project: Project): Boolean {
        val apiAvailable = try {
            // Loading the factory interface by name checks whether AGP on the build classpath
            // offers the API.
            Class.forName("com.android.build.api.instrumentation.AsmClassVisitorFactory")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
        // With no property the route stays on, but any value other than "true" (ignoring case)
        // turns it off, so "yes" also disables it.
        return apiAvailable && project.gradleProperty(PROPERTY_USE_ASM_TRANSFORM_API)?.toBoolean() != false
    }

    fun registerAsmFactory(project: Project, action: (Variant) -> Unit) {
        // onVariants calls the action once for each variant.
        project.extensions.getByType(AndroidComponentsExtension::class.java).onVariants { variant -> action(variant) }
    }

    fun setAsmFramesComputationMode(variant: Variant, mode: FramesComputationMode) {
        invoke(variant, "setAsmFramesComputationMode", arrayOf(FramesComputationMode::class.java), mode)
    }

    fun transformClassesWith(
        variant: Variant,
        scope: InstrumentationScope,
        project: Project,
        configure: (SwazzleParams) -> Unit
    ) {
        project.logger.debug("Registering ${SwazzleAsmClassVisitorFactory::class.java.name} for ${variant.name}")
        invoke(
            variant, "transformClassesWith",
            arrayOf(Class::class.java, InstrumentationScope::class.java, Function1::class.java),
            SwazzleAsmClassVisitorFactory::class.java, scope, configure
        )
    }

    private fun invoke(variant: Variant, name: String, types: Array<Class<*>>, vararg args: Any) {
        try {
            val (type, target) = try {
                val instrumentation = Component::class.java.getMethod("getInstrumentation").invoke(variant)
                Class.forName("com.android.build.api.variant.Instrumentation") to instrumentation
            } catch (e: NoSuchMethodException) {
                // A missing getter means the older layout, not an error.
                Component::class.java to variant
            }
            // The lookup needs exact parameter types, hence Function1 for the Kotlin configure
            // lambda.
            type.getMethod(name, *types).invoke(target, *args)
        } catch (e: ReflectiveOperationException) {
            throw TransformClassesWithReflectionException(e)
        }
    }
}

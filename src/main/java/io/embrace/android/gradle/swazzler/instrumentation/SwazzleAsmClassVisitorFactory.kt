/*
 * Connects AGP's ASM instrumentation to the plugin's class visitors. SwazzleParams carries the
 * settings Gradle records as inputs. Before any visitor is made, isInstrumentable consults
 * disabled and swazzleFilter for each class. createClassVisitor then passes the class context,
 * instrumentation context, parameters and next visitor to createClassVisitorImpl.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.objectweb.asm.ClassVisitor

/**
 * What [registerAsmTasks] hands to the factory; Gradle treats every value as a task input.
 */
interface SwazzleParams : InstrumentationParameters {
    @get:Input
    val logLevel: Property<Logger.EmbraceLogLevel>

    @get:Input
    val disabled: Property<Boolean>

    @get:Input
    val swazzleFilter: Property<SwazzleFilter>

    @get:Input
    val invalidate: Property<Long>

    @get:Input
    val shouldInstrumentFirebaseMessaging: Property<Boolean>

    @get:Input
    val shouldInstrumentWebview: Property<Boolean>

    @get:Input
    val shouldInstrumentOkHttp: Property<Boolean>

    @get:Input
    val shouldInstrumentOnLongClick: Property<Boolean>

    @get:Input
    val shouldInstrumentOnClick: Property<Boolean>
}

/**
 * The factory AGP instantiates for each class it transforms.
 */
abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {

    /**
     * Log messages arrive as lambdas, which this callback builds and logs at debug level.
     */
    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor =
        createClassVisitorImpl(classContext, nextClassVisitor, instrumentationContext, parameters) { message ->
            logger.debug(message())
        }

    /**
     * A class is excluded when the transform is disabled or its name hits the skip list, so an
     * entry "com.foo.*" skips com.foo.Bar.
     */
    override fun isInstrumentable(classData: ClassData): Boolean =
        !parameters.get().disabled.get() && !parameters.get().swazzleFilter.get().shouldSkip(classData.className)

    private companion object {
        // Kept in the companion so every factory instance shares one logger.
        val logger = Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)
    }
}

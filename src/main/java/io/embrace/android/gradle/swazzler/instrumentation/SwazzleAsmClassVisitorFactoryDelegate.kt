/*
 * Builds the ASM visitor chain for one class during instrumentation. Starting from the next
 * visitor, it may wrap a tracing visitor and then each enabled adapter whose accept check passes,
 * so each wrapper forwards to the one added before it. The caller runs the class bytecode through
 * the returned visitor. A class that matches nothing, with tracing off, gets nextClassVisitor back
 * unchanged.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.visitor.FirebaseMessagingServiceClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OkHttpClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnLongClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.WebViewClientClassAdapter
import java.io.PrintWriter
import org.gradle.api.provider.Property
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.util.TraceClassVisitor

/**
 * The ASM API level passed to every adapter comes from instrumentationContext; messages go to
 * logger as lambdas, leaving it to logger whether they are built.
 */
@Suppress("LongParameterList", "ComplexMethod", "UnusedParameter")
internal fun createClassVisitorImpl(
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
    instrumentationContext: InstrumentationContext,
    parameters: Property<SwazzleParams>,
    logger: (message: () -> String) -> Unit,
): ClassVisitor {
    val api: Int = instrumentationContext.apiVersion.get()
    logger {
        "Visited ${classContext.currentClassData.className}. Interfaces=${classContext.currentClassData.interfaces} " +
            "SuperClasses=${classContext.currentClassData.superClasses}"
    }
    // Each wrap below puts the new visitor in front, so events reach the last-added one first.
    // With all five adapters and tracing on, the order is OnClick, OnLongClick, OkHttp,
    // WebViewClient, FirebaseMessagingService, trace, nextClassVisitor.
    var classVisitor: ClassVisitor = nextClassVisitor
    // The enum comparison uses declaration order, so tracing is added when the configured level is
    // declared no later than DEBUG. Being innermost, the trace prints the class to standard output
    // after every adapter has changed it.
    if (Logger.EmbraceLogLevel.DEBUG >= parameters.get().logLevel.get()) {
        classVisitor = TraceClassVisitor(classVisitor, PrintWriter(System.out.writer()))
    }
    // Both the feature flag and the adapter's own accept check on this class must hold; the flags
    // are read again from parameters for every class visited.
    if (parameters.get().shouldInstrumentFirebaseMessaging.get() && FirebaseMessagingServiceClassAdapter.accept(classContext)) {
        classVisitor = FirebaseMessagingServiceClassAdapter(api, classVisitor, logger)
        logger { "Added FirebaseMessagingServiceClassAdapter for ${classContext.currentClassData.className}." }
    }
    if (parameters.get().shouldInstrumentWebview.get() && WebViewClientClassAdapter.accept(classContext)) {
        classVisitor = WebViewClientClassAdapter(api, classVisitor, logger)
        logger { "Added WebViewClientClassAdapter for ${classContext.currentClassData.className}." }
    }
    if (parameters.get().shouldInstrumentOkHttp.get() && OkHttpClassAdapter.accept(classContext)) {
        classVisitor = OkHttpClassAdapter(api, classVisitor, logger)
        logger { "Added OkHttpClassAdapter for ${classContext.currentClassData.className}." }
    }
    if (parameters.get().shouldInstrumentOnLongClick.get() && OnLongClickClassAdapter.accept(classContext)) {
        classVisitor = OnLongClickClassAdapter(api, classVisitor, logger)
        logger { "Added OnLongClickClassAdapter for ${classContext.currentClassData.className}." }
    }
    if (parameters.get().shouldInstrumentOnClick.get() && OnClickClassAdapter.accept(classContext)) {
        classVisitor = OnClickClassAdapter(api, classVisitor, logger)
        logger { "Added OnClickClassAdapter for ${classContext.currentClassData.className}." }
    }
    return classVisitor
}

/*
 * Adapts long-click listeners. onLongClick(View), which returns a boolean, gets a leading static
 * call receiving the listener from slot 0 and the view from slot 1. The hook returns nothing, so
 * the original return value is untouched.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * View.OnLongClickListener.onLongClick calls
 * ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view) first.
 */
internal class OnLongClickClassAdapter(api: Int, nextVisitor: ClassVisitor, logger: (message: () -> String) -> Unit) :
    MethodHookClassAdapter(
        api, nextVisitor, logger,
        mapOf(
            ("onLongClick" to "(Landroid/view/View;)Z") to Hook(
                "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnLongClickListener", "_preOnLongClick",
                "(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V", listOf(0, 1)
            )
        )
    ) {
    companion object {
        /**
         * Matched by the nested interface's binary name.
         */
        fun accept(classContext: ClassContext) =
            classContext.currentClassData.interfaces.contains("android.view.View\$OnLongClickListener")
    }
}

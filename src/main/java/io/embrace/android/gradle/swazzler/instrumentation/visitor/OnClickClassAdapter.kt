/*
 * Adapts click listeners. onClick with a single View argument gets a leading static call that
 * receives slot 0, the listener, and slot 1, the clicked view.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * View.OnClickListener.onClick calls ViewSwazzledHooks.OnClickListener._preOnClick(this, view) first.
 */
internal class OnClickClassAdapter(api: Int, nextVisitor: ClassVisitor, logger: (message: () -> String) -> Unit) :
    MethodHookClassAdapter(
        api, nextVisitor, logger,
        mapOf(
            ("onClick" to "(Landroid/view/View;)V") to Hook(
                "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnClickListener", "_preOnClick",
                "(Landroid/view/View\$OnClickListener;Landroid/view/View;)V", listOf(0, 1)
            )
        )
    ) {
    companion object {
        /**
         * The check compares against the nested interface's binary name, with $ between View and
         * OnClickListener.
         */
        fun accept(classContext: ClassContext) =
            classContext.currentClassData.interfaces.contains("android.view.View\$OnClickListener")
    }
}

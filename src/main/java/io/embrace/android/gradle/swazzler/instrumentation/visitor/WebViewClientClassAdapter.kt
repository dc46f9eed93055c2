/*
 * Adapts WebView clients. onPageStarted with its WebView, String and Bitmap parameters gets a
 * leading static call that receives slots 1 to 3, the three arguments, but not the client in slot
 * 0.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * A WebViewClient's onPageStarted calls WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon) first.
 */
internal class WebViewClientClassAdapter(api: Int, nextVisitor: ClassVisitor, logger: (message: () -> String) -> Unit) :
    MethodHookClassAdapter(
        api, nextVisitor, logger,
        mapOf(
            ("onPageStarted" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V") to Hook(
                "io/embrace/android/embracesdk/WebViewClientSwazzledHooks", "_preOnPageStarted",
                "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V", listOf(1, 2, 3)
            )
        )
    ) {
    companion object {
        /**
         * Any class with WebViewClient among its superclasses qualifies, such as
         * ExampleWebViewClient.
         */
        fun accept(classContext: ClassContext) =
            classContext.currentClassData.superClasses.contains("android.webkit.WebViewClient")
    }
}

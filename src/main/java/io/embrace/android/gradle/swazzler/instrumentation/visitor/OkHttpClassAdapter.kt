/*
 * Hooks OkHttp's client builder in three places: the no-argument constructor, the constructor
 * taking an OkHttpClient, and build(). Each hook receives slot 0, the builder itself.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

private const val OKHTTP_HOOKS = "io/embrace/android/embracesdk/okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder"

/**
 * okhttp3.OkHttpClient.Builder hands itself to the hooks at the end of each constructor and at
 * the start of build().
 */
internal class OkHttpClassAdapter(api: Int, nextVisitor: ClassVisitor, logger: (message: () -> String) -> Unit) :
    MethodHookClassAdapter(
        api, nextVisitor, logger,
        listOf("()V", "(Lokhttp3/OkHttpClient;)V").associate {
            ("<init>" to it) to Hook(OKHTTP_HOOKS, "_constructorOnPostBody", "(Lokhttp3/OkHttpClient\$Builder;)V", listOf(0))
        } + mapOf(
            ("build" to "()Lokhttp3/OkHttpClient;") to
                Hook(OKHTTP_HOOKS, "_preBuild", "(Lokhttp3/OkHttpClient\$Builder;)V", listOf(0))
        )
    ) {
    companion object {
        /**
         * Matching is by exact class name, so subclasses of the builder are not adapted. The
         * nested class is written with $ as in its binary name.
         */
        fun accept(classContext: ClassContext) =
            classContext.currentClassData.className == "okhttp3.OkHttpClient\$Builder"
    }
}

/*
 * Helpers shared by the tests below: a proxy-based double for any interface, an ASM scan that
 * lists the static calls one method makes, a loader for compiled class bytes on the test
 * classpath, and a Sentry logger double. The tests read a class with classBytes, pass it through
 * the instrumentation under test, and then use staticCalls to check which hook calls were inserted
 * and in what order. The fake proxy answers toString, hashCode and equals itself, so the answer
 * lambda only has to handle the interface's own getters.
 */
package io.embrace.android.gradle.swazzler

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.sentry.SentryLevel
import java.lang.reflect.Proxy
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * An implementation of [type] whose methods answer through [answer] (method name, arguments).
 */
@Suppress("UNCHECKED_CAST")
fun <T> fake(type: Class<T>, answer: (String, List<Any?>) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "toString" -> "fake ${type.simpleName}"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args!![0]
            else -> answer(method.name, args?.toList() ?: emptyList())
        }
    } as T

/**
 * "Owner.name" of each static call in [method] of the class in [bytes].
 */
fun staticCalls(bytes: ByteArray, method: String): List<String> {
    // Calls are appended in bytecode order, so first() and last() in the tests mean the earliest
    // and latest static call in the method body.
    val calls = mutableListOf<String>()
    ClassReader(bytes).accept(object : ClassVisitor(Opcodes.ASM9) {
        // Returning null skips the code of other methods, but every overload that shares the name
        // is visited, so the calls of both constructors named <init> end up in one list.
        override fun visitMethod(access: Int, name: String, desc: String, sig: String?, ex: Array<out String>?): MethodVisitor? =
            if (name != method) null else object : MethodVisitor(Opcodes.ASM9) {
                override fun visitMethodInsn(op: Int, owner: String, mName: String, mDesc: String, itf: Boolean) {
                    // Only the simple owner name is kept, so the owner
                    // ".../ViewSwazzledHooks$OnClickListener" calling "_preOnClick" is recorded as
                    // "ViewSwazzledHooks$OnClickListener._preOnClick"; virtual and special calls
                    // are ignored.
                    if (op == Opcodes.INVOKESTATIC) calls += "${owner.substringAfterLast('/')}.$mName"
                }
            }
    }, 0)
    return calls
}

/**
 * The binary name maps to a resource path, so "okhttp3.OkHttpClient$Builder" becomes
 * "okhttp3/OkHttpClient$Builder.class"; the !! throws if that class is not on the system class
 * path.
 */
fun classBytes(name: String): ByteArray =
    ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")!!.use { it.readBytes() }

/**
 * A Sentry logger that records what it is sent.
 */
class RecordingSentryLogger : SentryLogger {
    /**
     * Only sendException records anything; every other method drops its input, so tests can check
     * exceptions alone.
     */
    val exceptions = mutableListOf<Throwable>()
    override fun addStaticDataTags(buildStaticData: BuildStaticData) = Unit
    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) = Unit
    override fun addBreadcrumb(message: String) = Unit
    override fun sendException(throwable: Throwable) {
        exceptions += throwable
    }

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) = Unit
    override fun close() = Unit
}

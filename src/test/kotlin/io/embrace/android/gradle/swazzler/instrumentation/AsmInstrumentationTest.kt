/*
 * Runs the AGP ASM instrumentation visitor over compiled sample classes and okhttp's builder
 * without a real Android build. instrument reads the class bytes, passes them through
 * createClassVisitorImpl into a ClassWriter, and then runs ASM's CheckClassAdapter over the
 * result, failing the test on any reported problem. staticCalls then shows which hooks were
 * inserted and where. Parameters are real Gradle managed objects built from one throwaway project,
 * and SwazzleAsmClassVisitorFactory is subclassed to supply the parameters and context that AGP
 * would normally inject.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.classBytes
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import io.embrace.android.gradle.swazzler.staticCalls
import java.io.PrintWriter
import java.io.StringWriter
import org.gradle.api.provider.Property
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import org.objectweb.asm.util.CheckClassAdapter

class AsmInstrumentationTest {

    /**
     * A single throwaway project supplies the ObjectFactory for the managed params and properties.
     */
    private val objects = ProjectBuilder.builder().build().objects

    /**
     * flagsOn switches Firebase messaging, WebView, OkHttp and onClick together, while onLongClick
     * stays on in every case, which the flag-off test relies on.
     */
    private fun params(flagsOn: Boolean = true, skipList: List<String> = emptyList(), disabled: Boolean = false): Property<SwazzleParams> {
        val params = objects.newInstance(SwazzleParams::class.java).apply {
            logLevel.set(Logger.EmbraceLogLevel.DEFAULT)
            this.disabled.set(disabled)
            swazzleFilter.set(SwazzleFilter(skipList, SwazzleFilter.Kind.CLASS))
            invalidate.set(-1L)
            shouldInstrumentFirebaseMessaging.set(flagsOn)
            shouldInstrumentWebview.set(flagsOn)
            shouldInstrumentOkHttp.set(flagsOn)
            shouldInstrumentOnLongClick.set(true)
            shouldInstrumentOnClick.set(flagsOn)
        }
        // The factory reads its parameters through a Property, so the managed object is wrapped in
        // one.
        return objects.property(SwazzleParams::class.java).value(params)
    }

    private fun classData(name: String) = object : ClassData {
        // The false argument loads the class without initializing it.
        private val type = Class.forName(name, false, javaClass.classLoader)
        override val className = name
        override val classAnnotations = emptyList<String>()
        // The interfaces come from the class and every superclass, so an interface implemented by
        // a parent also counts.
        override val interfaces = generateSequence(type) { it.superclass }.flatMap { it.interfaces.asSequence() }.map { it.name }.toList()
        // The superclass list starts at the direct parent and does not include the class itself.
        override val superClasses = generateSequence(type.superclass) { it.superclass }.map { it.name }.toList()
    }

    private val instrumentationContext = object : InstrumentationContext {
        override val apiVersion: Property<Int> = objects.property(Int::class.javaObjectType).value(Opcodes.ASM9)
    }

    private fun instrument(name: String, params: Property<SwazzleParams> = params()): ByteArray {
        val context = object : ClassContext {
            override val currentClassData = classData(name)
            // Any lookup beyond the current class finds nothing, so adapters must decide from
            // currentClassData alone.
            override fun loadClassData(className: String): ClassData? = null
        }
        val reader = ClassReader(classBytes(name))
        // Building the writer from the reader lets unchanged methods be copied as they are. Flag 0
        // means maxs and frames are not recomputed, so the inserted code must keep them valid, and
        // the verifier below checks this.
        val writer = ClassWriter(reader, 0)
        reader.accept(createClassVisitorImpl(context, writer, instrumentationContext, params) {}, 0)
        return writer.toByteArray().also { bytes ->
            val problems = StringWriter()
            CheckClassAdapter.verify(ClassReader(bytes), javaClass.classLoader, false, PrintWriter(problems))
            // An empty problem report means the instrumented class passed ASM's data-flow check.
            assertEquals("", problems.toString(), name)
        }
    }

    @Test
    fun `each hook is called first in its method, and the class still verifies`() {
        val listener = instrument("samples.SampleListener")
        // first() checks that the hook is the very first static call, so it runs before any of the
        // original body.
        assertEquals("ViewSwazzledHooks\$OnClickListener._preOnClick", staticCalls(listener, "onClick").first())
        assertEquals("ViewSwazzledHooks\$OnLongClickListener._preOnLongClick", staticCalls(listener, "onLongClick").first())
        val webViewClient = instrument("samples.SampleWebViewClient")
        assertEquals("WebViewClientSwazzledHooks._preOnPageStarted", staticCalls(webViewClient, "onPageStarted").first())
    }

    @Test
    fun `okhttp's builder calls its hooks at the end of each constructor and at the start of build`() {
        val builder = instrument("okhttp3.OkHttpClient\$Builder")
        // The builder's two constructors are both visited under <init>, so last() is the end of
        // the second one, and the count below shows that each constructor got one hook.
        assertEquals("OkHttpClient\$Builder._constructorOnPostBody", staticCalls(builder, "<init>").last())
        assertEquals(2, staticCalls(builder, "<init>").count { it.endsWith("_constructorOnPostBody") })
        assertEquals("OkHttpClient\$Builder._preBuild", staticCalls(builder, "build").first())
    }

    @Test
    fun `a class that matches no adapter, or whose flag is off, is left as it was`() {
        // Byte-for-byte equality shows that an unmatched class passes through the writer
        // unchanged.
        assertArrayEquals(classBytes("samples.SamplePlain"), instrument("samples.SamplePlain"))
        assertArrayEquals(classBytes("samples.SampleWebViewClient"), instrument("samples.SampleWebViewClient", params(flagsOn = false)))
        val listener = instrument("samples.SampleListener", params(flagsOn = false))
        assertFalse(staticCalls(listener, "onClick").any { it.contains("Swazzled") })
        // onLongClick is still hooked because params keeps its flag on even when flagsOn is false.
        assertTrue(staticCalls(listener, "onLongClick").first().endsWith("_preOnLongClick"))
    }

    @Test
    fun `the skip list and a disabled variant make classes not instrumentable`() {
        // This overrides the parameters and instrumentationContext that AGP would inject, so
        // isInstrumentable can be called directly.
        fun factory(params: Property<SwazzleParams>) = object : SwazzleAsmClassVisitorFactory() {
            override val parameters = params
            override val instrumentationContext = this@AsmInstrumentationTest.instrumentationContext
        }
        // The skip list accepts an exact class name and a wildcard; "okhttp3.*" also covers the
        // nested Builder class.
        val skipping = factory(params(skipList = listOf("samples.SampleListener", "okhttp3.*")))
        assertFalse(skipping.isInstrumentable(classData("samples.SampleListener")))
        assertFalse(skipping.isInstrumentable(classData("okhttp3.OkHttpClient\$Builder")))
        assertTrue(skipping.isInstrumentable(classData("samples.SampleWebViewClient")))
        // A disabled variant refuses even a class that no skip entry matches.
        assertFalse(factory(params(disabled = true)).isInstrumentable(classData("samples.SampleWebViewClient")))
    }
}

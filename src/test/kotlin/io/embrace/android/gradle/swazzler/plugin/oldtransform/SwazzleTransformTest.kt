/*
 * Tests the Transform API path. Swazzler rewrites class bytes with Javassist from a manifest built
 * from a default Config, and the incremental and non-incremental transformers feed directories and
 * jars through it into an output folder. AGP's transform objects are built with fake, so each
 * getter is answered by name. SmartSwazzlingManager records which jars and classes were swazzled;
 * after saveSwazzlingRules writes them through SwazzlerRulesFileStorage, a new manager for the
 * same project can skip that work. Outputs are checked with staticCalls, the verifier and byte
 * comparison.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform

import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import io.embrace.android.gradle.swazzler.classBytes
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.fake
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.rules.SmartSwazzlingManager
import io.embrace.android.gradle.swazzler.plugin.rules.SwazzlerRulesFileStorage
import io.embrace.android.gradle.swazzler.staticCalls
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javassist.ClassPool
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.objectweb.asm.ClassReader
import org.objectweb.asm.util.CheckClassAdapter

/**
 * The Transform API classes used here are deprecated.
 */
@Suppress("DEPRECATION")
class SwazzleTransformTest {

    @TempDir
    lateinit var temp: File

    /**
     * ClassPool(true) includes the system class path, so Javassist can resolve the sample classes
     * and their supertypes. One swazzler is shared by every test.
     */
    private val swazzler = Swazzler(ClassPool(true), SwazzleManifest.buildManifest(Config()))

    /**
     * Returns the bytes unchanged after asserting that the verifier reports no problems, so it can
     * wrap a call inline.
     */
    private fun verified(bytes: ByteArray): ByteArray = bytes.also {
        val problems = StringWriter()
        CheckClassAdapter.verify(ClassReader(it), javaClass.classLoader, false, PrintWriter(problems))
        assertEquals("", problems.toString())
    }

    @Test
    fun `each kind of directive wraps the original method or follows the constructors`() {
        val listener = verified(swazzler.swazzleBytes(classBytes("samples.SampleListener"))!!)
        // onClick now holds only the hook as a static call, and the original body sits in
        // onClick$embraceOriginal, which holds no hook.
        assertEquals(
            listOf("ViewSwazzledHooks\$OnClickListener._preOnClick"),
            staticCalls(listener, "onClick")
        )
        assertEquals("ViewSwazzledHooks\$OnLongClickListener._preOnLongClick", staticCalls(listener, "onLongClick").single())
        assertFalse(staticCalls(listener, "onClick\$embraceOriginal").any { it.contains("Swazzled") })

        val webViewClient = verified(swazzler.swazzleBytes(classBytes("samples.SampleWebViewClient"))!!)
        assertEquals("WebViewClientSwazzledHooks._preOnPageStarted", staticCalls(webViewClient, "onPageStarted").single())

        val builder = verified(swazzler.swazzleBytes(classBytes("okhttp3.OkHttpClient\$Builder"))!!)
        // Both builder constructors end with the hook, and build gets exactly one static call.
        assertEquals(2, staticCalls(builder, "<init>").count { it.endsWith("_constructorOnPostBody") })
        assertEquals("OkHttpClient\$Builder._preBuild", staticCalls(builder, "build").single())

        // A class with nothing to swazzle gives null rather than its own bytes.
        assertNull(swazzler.swazzleBytes(classBytes("samples.SamplePlain")))
    }

    /**
     * The rules storage is bound to this project folder, so managers created for the same project
     * share saved rules.
     */
    private fun project(): Project = ProjectBuilder.builder().withProjectDir(File(temp, "project")).build()

    private fun transformer(incremental: Boolean, project: Project, manager: SmartSwazzlingManager): SwazzleTransformer {
        val extension = SwazzlerExtension(project)
        return if (incremental) {
            IncrementalSwazzleTransformer(null, null, swazzler, extension, manager, false)
        } else {
            NonIncrementalSwazzleTransformer(null, null, swazzler, extension, manager, false)
        }
    }

    /**
     * The output provider is asked for a location under the input's name, so this directory's
     * output goes to out/classes. Other getters, such as scopes, return an empty set.
     */
    private fun directory(dir: File, changes: Map<File, Status> = emptyMap()) = fake(DirectoryInput::class.java) { name, _ ->
        when (name) {
            "getFile" -> dir
            "getName" -> "classes"
            "getChangedFiles" -> changes
            else -> emptySet<Any>()
        }
    }

    /**
     * The name is the file name, so each jar's output lands at out/<jar file name>.
     */
    private fun jar(file: File, status: Status) = fake(JarInput::class.java) { name, _ ->
        when (name) {
            "getFile" -> file
            "getName" -> file.name
            "getStatus" -> status
            else -> emptySet<Any>()
        }
    }

    private fun run(transformer: SwazzleTransformer, directories: List<DirectoryInput>, jars: List<JarInput>, output: File) {
        // A single TransformInput carries every jar and directory.
        val input = fake(TransformInput::class.java) { name, _ -> if (name == "getJarInputs") jars else directories }
        // The content location is the output folder joined with the first argument, which the
        // fakes above set to the input's name; deleteAll wipes the whole output folder.
        val outputProvider = fake(TransformOutputProvider::class.java) { name, args ->
            if (name == "deleteAll") output.deleteRecursively() else File(output, args[0] as String)
        }
        // The context answers "debug" to every getter, such as the variant name.
        val context = fake(Context::class.java) { _, _ -> "debug" }
        transformer.run(fake(TransformInvocation::class.java) { name, _ ->
            when (name) {
                "getInputs" -> listOf(input)
                "getOutputProvider" -> outputProvider
                "getContext" -> context
                else -> emptyList<Any>()
            }
        })
    }

    /**
     * Each class is stored at its path inside the jar. A non-class entry is added so tests can
     * check that such entries survive.
     */
    private fun writeJar(file: File, vararg classes: String) = file.also {
        ZipOutputStream(it.outputStream()).use { zip ->
            classes.forEach { name ->
                zip.putNextEntry(ZipEntry(name.replace('.', '/') + ".class"))
                zip.write(classBytes(name))
            }
            zip.putNextEntry(ZipEntry("META-INF/notes.txt"))
            zip.write("kept".toByteArray())
        }
    }

    /**
     * This reads a single entry's bytes; a missing entry makes the call throw.
     */
    private fun jarEntry(jar: File, name: String) = ZipFile(jar).use { z -> z.getInputStream(z.getEntry(name)).readBytes() }

    @Test
    fun `a full run swazzles directories and jars and records what it swazzled per jar`() {
        // The directory input is temp/classes, the parent of this folder, so outputs keep the
        // samples/ path under out/classes.
        val classes = File(temp, "classes/samples").apply { mkdirs() }
        File(classes, "SampleListener.class").writeBytes(classBytes("samples.SampleListener"))
        File(classes, "SamplePlain.class").writeBytes(classBytes("samples.SamplePlain"))
        val okhttp = writeJar(File(temp, "okhttp.jar"), "okhttp3.OkHttpClient\$Builder", "okhttp3.Address")
        val other = writeJar(File(temp, "other.jar"), "samples.SamplePlain")
        val output = File(temp, "out")
        val project = project()
        val manager = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))

        // A non-incremental run processes every input, whatever status the jars report.
        run(transformer(false, project, manager), listOf(directory(classes.parentFile)), listOf(jar(okhttp, Status.NOTCHANGED), jar(other, Status.NOTCHANGED)), output)

        assertTrue(staticCalls(File(output, "classes/samples/SampleListener.class").readBytes(), "onClick").isNotEmpty())
        // The plain class is copied byte for byte because swazzling it returned null.
        assertArrayEquals(classBytes("samples.SamplePlain"), File(output, "classes/samples/SamplePlain.class").readBytes())
        val swazzledJar = File(output, "okhttp.jar")
        assertEquals("OkHttpClient\$Builder._preBuild", staticCalls(jarEntry(swazzledJar, "okhttp3/OkHttpClient\$Builder.class"), "build").single())
        // Inside a swazzled jar, classes with no hook and non-class entries are copied unchanged.
        assertArrayEquals(classBytes("okhttp3.Address"), jarEntry(swazzledJar, "okhttp3/Address.class"))
        assertEquals("kept", String(jarEntry(swazzledJar, "META-INF/notes.txt")))

        // The saved rules skip the jar with nothing swazzled, and okhttp's classes that were not.
        manager.saveSwazzlingRules()
        // A new manager reads back the saved rules for the same project.
        val rules = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))
        assertTrue(rules.shouldSkipJar("other.jar"))
        assertFalse(rules.shouldSkipJar("okhttp.jar"))
        assertTrue(rules.shouldSkipClass("okhttp.jar", "okhttp3.Address"))
        assertFalse(rules.shouldSkipClass("okhttp.jar", "okhttp3.OkHttpClient\$Builder"))

        // A later build copies the skipped jar as it is.
        val skipped = File(temp, "out2")
        // other.jar is rewritten to hold SampleListener, which would be swazzled, and reported as
        // ADDED. Because the rules skip other.jar, the output is a plain copy with no hooks.
        run(transformer(false, project, rules), emptyList(), listOf(jar(writeJar(File(temp, "other.jar"), "samples.SampleListener"), Status.ADDED)), skipped)
        assertArrayEquals(File(temp, "other.jar").readBytes(), File(skipped, "other.jar").readBytes())
    }

    @Test
    fun `an incremental run applies only the reported changes`() {
        val classes = File(temp, "classes").apply { mkdirs() }
        // The setup has a new class and a non-class file in the directory, stale outputs for a
        // removed class and jar, and a prior output for the unchanged jar.
        val added = File(classes, "samples/SampleListener.class").apply { parentFile.mkdirs(); writeBytes(classBytes("samples.SampleListener")) }
        val copied = File(classes, "notes/readme.txt").apply { parentFile.mkdirs(); writeText("copied") }
        val output = File(temp, "out")
        val stale = File(output, "classes/samples/Removed.class").apply { parentFile.mkdirs(); writeText("old") }
        File(output, "removed.jar").writeText("old")
        File(output, "unchanged.jar").writeText("previous output")
        val project = project()
        val manager = SmartSwazzlingManager(SwazzlerRulesFileStorage(project))

        // The incremental transformer acts only on the reported file and jar statuses.
        run(
            transformer(true, project, manager),
            listOf(directory(classes, mapOf(added to Status.ADDED, copied to Status.ADDED, File(classes, "samples/Removed.class") to Status.REMOVED))),
            listOf(
                jar(writeJar(File(temp, "changed.jar"), "okhttp3.OkHttpClient\$Builder"), Status.CHANGED),
                jar(File(temp, "removed.jar"), Status.REMOVED),
                jar(writeJar(File(temp, "unchanged.jar"), "samples.SamplePlain"), Status.NOTCHANGED)
            ),
            output
        )

        assertTrue(staticCalls(File(output, "classes/samples/SampleListener.class").readBytes(), "onClick").isNotEmpty())
        // A non-class file reported as added is copied through.
        assertEquals("copied", File(output, "classes/notes/readme.txt").readText())
        // A REMOVED directory entry deletes its counterpart in the output.
        assertFalse(stale.exists())
        // A REMOVED jar deletes its output jar.
        assertFalse(File(output, "removed.jar").exists())
        // A NOTCHANGED jar is not rewritten, so its earlier output survives; the incremental run
        // does not clear the output folder.
        assertEquals("previous output", File(output, "unchanged.jar").readText())
        // A CHANGED jar is swazzled again.
        assertTrue(staticCalls(jarEntry(File(output, "changed.jar"), "okhttp3/OkHttpClient\$Builder.class"), "build").isNotEmpty())
    }
}

/*
 * Rewrites class files with javassist according to the manifest. swazzleFile and swazzleBytes each
 * parse one class into the pool, run swazzle on it and detach it afterwards on every path, so the
 * pool does not keep it. They differ only in writing the changed class under a folder or returning
 * its bytes. swazzle renames each matching method to a private copy, compiles the entry's
 * replacement body to call that copy, and appends init bodies to constructors. Failures while
 * reading or swazzling surface as SwazzlerException.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import java.io.ByteArrayInputStream
import java.io.File
import javassist.ClassPool
import javassist.CtClass
import javassist.CtNewMethod
import javassist.Modifier
import javassist.NotFoundException

private const val ORIGINAL_METHOD = "\$.METHOD"
private const val ORIGINAL_METHOD_SUFFIX = "\$embraceOriginal"

/**
 * Applies a [SwazzleManifest] to classes with javassist. The classes the directives name must be
 * in [classPool].
 */
class Swazzler(private val classPool: ClassPool, private val swazzleManifest: SwazzleManifest) {
    private val logger = Logger.newLogger(Swazzler::class.java)

    /**
     * Swazzles the class in [classFile]; when it changed, writes it under [outputDir] (in its
     * package's folders) and returns true.
     */
    @Throws(SwazzlerException::class)
    fun swazzleFile(classFile: File, outputDir: File): Boolean {
        val ctClass = load { classFile.inputStream().use { classPool.makeClass(it) } }
        return try {
            swazzle(ctClass).also { if (it) ctClass.writeFile(outputDir.path) }
        } catch (e: Exception) {
            throw SwazzlerException("Failed to swazzle ${classFile.path}", e)
        } finally {
            ctClass.detach()
        }
    }

    /**
     * The swazzled class file, or null when nothing in it matched.
     */
    @Throws(SwazzlerException::class)
    fun swazzleBytes(classBytes: ByteArray): ByteArray? {
        val ctClass = load { classPool.makeClass(ByteArrayInputStream(classBytes)) }
        return try {
            if (swazzle(ctClass)) ctClass.toBytecode() else null
        } catch (e: Exception) {
            throw SwazzlerException("Failed to swazzle ${ctClass.name}", e)
        } finally {
            ctClass.detach()
        }
    }

    /**
     * Applies every matching directive; true when the class changed.
     */
    fun swazzle(ctClass: CtClass): Boolean {
        // Interfaces are skipped, and a frozen class, one already written out or turned into
        // bytecode, can no longer be edited.
        if (ctClass.isInterface || ctClass.isFrozen) return false
        var changed = false
        swazzleManifest.entries.filter { matches(ctClass, it) }.forEach { entry ->
            entry.methods.forEach { method ->
                val original = ctClass.declaredMethods.firstOrNull {
                    // Only a method declared in this class with the exact name and descriptor and
                    // with a body is replaced; inherited methods stay as they are.
                    it.name == method.name && it.signature == method.signature && !Modifier.isAbstract(it.modifiers)
                } ?: return@forEach
                // Example: a directive for onClick renames it to onClick$embraceOriginal and makes
                // it private, then the body, with $.METHOD replaced by that name, becomes the new
                // onClick.
                val copyName = method.name + ORIGINAL_METHOD_SUFFIX
                original.name = copyName
                original.modifiers = Modifier.setPrivate(original.modifiers)
                ctClass.addMethod(CtNewMethod.make(method.body.replace(ORIGINAL_METHOD, copyName), ctClass))
                logger.debug("Swazzled ${ctClass.name}.${method.name}${method.signature}")
                changed = true
            }
            entry.initPostBody?.let { body ->
                ctClass.declaredConstructors.forEach { it.insertAfter(body) }
                logger.debug("Swazzled the constructors of ${ctClass.name}")
                // Constructor bodies count as a change only when the class declares at least one
                // constructor.
                changed = changed || ctClass.declaredConstructors.isNotEmpty()
            }
        }
        return changed
    }

    private fun matches(ctClass: CtClass, entry: SwazzleManifest.Entry): Boolean = try {
        if (entry.isInterface) {
            ctClass.subtypeOf(classPool.get(entry.targetName))
        } else {
            // Class entries match the named class or any subclass, while interface entries match
            // any subtype.
            ctClass.name == entry.targetName || ctClass.subclassOf(classPool.get(entry.targetName))
        }
    } catch (e: NotFoundException) {
        false
    }

    private fun load(block: () -> CtClass): CtClass = try {
        block()
    } catch (e: Exception) {
        throw SwazzlerException("Failed to read a class file", e)
    }
}

/*
 * Shared ASM machinery for the class adapters, each of which passes a map from method name and
 * descriptor to a Hook. visit records the class name for log messages. visitMethod wraps the next
 * visitor of each matching concrete method in HookMethodVisitor. That visitor emits an ALOAD for
 * each of the hook's slots, followed by one INVOKESTATIC.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * A static hook call: the receiver and/or the method's arguments, loaded from the given local
 * slots, are passed to [owner].[name] with descriptor [descriptor].
 */
internal class Hook(val owner: String, val name: String, val descriptor: String, val slots: List<Int>)

/**
 * Calls a hook at the start of each method that matches a name and descriptor, or, for
 * constructors ("<init>"), before each return.
 */
internal abstract class MethodHookClassAdapter(
    api: Int,
    nextVisitor: ClassVisitor,
    private val logger: (message: () -> String) -> Unit,
    private val hooks: Map<Pair<String, String>, Hook>
) : ClassVisitor(api, nextVisitor) {

    private var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String,
        descriptor: String,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // The next visitor is obtained first, so unmatched methods pass through unchanged and a
        // null from it is returned as is.
        val next = super.visitMethod(access, name, descriptor, signature, exceptions)
        val hook = hooks[name to descriptor]
        // Abstract and native methods have no code to insert into.
        if (next == null || hook == null || access and (Opcodes.ACC_ABSTRACT or Opcodes.ACC_NATIVE) != 0) {
            return next
        }
        logger { "Inserting ${hook.owner}.${hook.name} into $className.$name$descriptor" }
        return HookMethodVisitor(api, next, hook, atReturn = name == "<init>")
    }

    private class HookMethodVisitor(
        api: Int,
        next: MethodVisitor,
        private val hook: Hook,
        private val atReturn: Boolean
    ) : MethodVisitor(api, next) {

        override fun visitCode() {
            super.visitCode()
            if (!atReturn) callHook()
        }

        override fun visitInsn(opcode: Int) {
            // Constructors get the call before each plain RETURN, so every return path is hooked
            // once the receiver is initialized.
            if (atReturn && opcode == Opcodes.RETURN) callHook()
            super.visitInsn(opcode)
        }

        override fun visitMaxs(maxStack: Int, maxLocals: Int) {
            // Each slot pushes one reference, so the stack must hold at least slots.size entries,
            // for example two for the listener and view.
            super.visitMaxs(maxOf(maxStack, hook.slots.size), maxLocals)
        }

        private fun callHook() {
            hook.slots.forEach { super.visitVarInsn(Opcodes.ALOAD, it) }
            super.visitMethodInsn(Opcodes.INVOKESTATIC, hook.owner, hook.name, hook.descriptor, false)
        }
    }
}

/*
 * Hooks Firebase messaging services. The adapter's single map entry matches onMessageReceived by
 * name and descriptor and loads local slot 1, the RemoteMessage argument, for the static hook.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * A FirebaseMessagingService's onMessageReceived calls FirebaseSwazzledHooks._onMessageReceived(message) first.
 */
internal class FirebaseMessagingServiceClassAdapter(
    api: Int,
    nextVisitor: ClassVisitor,
    logger: (message: () -> String) -> Unit
) : MethodHookClassAdapter(
    api, nextVisitor, logger,
    mapOf(
        ("onMessageReceived" to "(Lcom/google/firebase/messaging/RemoteMessage;)V") to Hook(
            "io/embrace/android/embracesdk/fcm/swazzle/callback/com/android/fcm/FirebaseSwazzledHooks",
            "_onMessageReceived", "(Lcom/google/firebase/messaging/RemoteMessage;)V", listOf(1)
        )
    )
) {
    companion object {
        /**
         * Only classes with FirebaseMessagingService among their superclasses are adapted, so an
         * override further down the hierarchy still matches.
         */
        fun accept(classContext: ClassContext) =
            classContext.currentClassData.superClasses.contains("com.google.firebase.messaging.FirebaseMessagingService")
    }
}

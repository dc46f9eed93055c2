/*
 * Declares private directive maps, each naming its target type under "interface" or "class" and
 * listing methods with a name, a JVM descriptor under "signature" and replacement source under
 * "body". The public swazzleDirectives set wraps several of these maps in SwazzleDirective for the
 * plugin to apply. Each body calls an SDK hook before the $.METHOD expression, passing the same
 * arguments.
 */
package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Targets an interface rather than a class; each backslash before a dollar sign stops Kotlin from
 * reading it as a string template, so the text keeps the literal nested name View$OnClickListener
 * and the $.METHOD token.
 */
private val VIEW_ONCLICKLISTENER_DIRECTIVE = mapOf(
        "interface" to "android.view.View\$OnClickListener",
        "methods" to listOf(
                mapOf(
                        "name" to "onClick",
                        "signature" to "(Landroid/view/View;)V",
                        "body" to "public void onClick(android.view.View view) {io.embrace.android.embracesdk.ViewSwazzledHooks.OnClickListener._preOnClick(this, view);\$.METHOD(view);}"
                )
        )
)

/**
 * The descriptor ends in Z, the JVM code for boolean, so this body returns the value of $.METHOD
 * after the long-click hook gets the listener and view.
 */
private val VIEW_ONLONGCLICKLISTENER_DIRECTIVE = mapOf(
        "interface" to "android.view.View\$OnLongClickListener",
        "methods" to listOf(
                mapOf(
                        "name" to "onLongClick",
                        "signature" to "(Landroid/view/View;)Z",
                        "body" to "public boolean onLongClick(android.view.View view) {io.embrace.android.embracesdk.ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view);return \$.METHOD(view);}"
                )
        )
)

/**
 * This hook gets only the three callback arguments, not the client instance, unlike the listener
 * hooks, which also receive this.
 */
private val WEBVIEW_CLIENT_DIRECTIVE = mapOf(
        "class" to "android.webkit.WebViewClient",
        "methods" to listOf(
                mapOf(
                        "name" to "onPageStarted",
                        "signature" to "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
                        "body" to "public void onPageStarted(android.webkit.WebView view, java.lang.String url, android.graphics.Bitmap favicon) {io.embrace.android.embracesdk.WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon);return \$.METHOD(view, url, favicon);}"
                )
        )
)

/**
 * Beyond build, this directive has an "init" map whose "post-body" snippet passes the builder
 * itself to a constructor hook; build takes no arguments, so $.METHOD() is empty.
 */
private val OKHTTP_BUILDER_DIRECTIVE = mapOf(
        "class" to "okhttp3.OkHttpClient\$Builder",
        "init" to mapOf(
                "post-body" to "{io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._constructorOnPostBody(this);}"
        ),
        "methods" to listOf(
                mapOf(
                        "name" to "build",
                        "signature" to "()Lokhttp3/OkHttpClient;",
                        "body" to "public okhttp3.OkHttpClient build() {io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3.OkHttpClient.Builder._preBuild(this);return \$.METHOD();}"
                )
        )
)

private val FCM_CLIENT_DIRECTIVE = mapOf(
        "class" to "com.google.firebase.messaging.FirebaseMessagingService",
        "methods" to listOf(
                mapOf(
                        "name" to "onMessageReceived",
                        "signature" to "(Lcom/google/firebase/messaging/RemoteMessage;)V",
                        "body" to "public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {io.embrace.android.embracesdk.fcm.swazzle.callback.com.android.fcm.FirebaseSwazzledHooks._onMessageReceived(remoteMessage);return \$.METHOD(remoteMessage);}"
                )
        )
)

/**
 * A collection of supported directives to apply by the Swazzler plugin.
 */
val swazzleDirectives = setOf(
        SwazzleDirective(VIEW_ONCLICKLISTENER_DIRECTIVE),
        SwazzleDirective(VIEW_ONLONGCLICKLISTENER_DIRECTIVE),
        SwazzleDirective(WEBVIEW_CLIENT_DIRECTIVE),
        SwazzleDirective(OKHTTP_BUILDER_DIRECTIVE)
        )

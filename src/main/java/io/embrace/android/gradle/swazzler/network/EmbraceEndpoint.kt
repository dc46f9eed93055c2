package io.embrace.android.gradle.swazzler.network

/**
 * Server paths, relative to the base URL, one per kind of upload or post.
 */
enum class EmbraceEndpoint(val path: String) {
    PROGUARD("upload/mapping"),
    NDK("upload/ndk"),
    IL2CPP("upload/il2cpp"),
    SOURCE_MAP("upload/sourcemap"),
    STATIC_BUILD_DATA("build/static"),
    DYNAMIC_BUILD_DATA("build/dynamic")
}

package io.embrace.android.gradle.swazzler.plugin.buildreporter

/**
 * Environment variable key; the value it is paired with is defined two lines below.
 */
private const val ENV_VAR_BUNDLE_IDENTIFIER_KEY = "__CFBundleIdentifier"

private const val ENV_VAR_BUNDLE_IDENTIFIER_VALUE = "com.unity3d.unityhub"

private const val ENV_VAR_LOGIN_SHELL = "LOGIN_SHELL"

private const val SYS_PROP_IDEA_ACTIVE = "idea.active"

private const val SYS_PROP_IDEA_PLATFORM = "idea.paths.selector"

private const val SYS_PROP_JDK_VERSION = "java.version"

private const val SYS_PROP_JRE_VERSION = "java.runtime.version"

private const val SYS_PROP_OS_ARCH = "os.arch"

private const val SYS_PROP_OS_NAME = "os.name"

private const val SYS_PROP_OS_VERSION = "os.version"

private const val SYS_PROP_USER_DIR = "user.dir"

/**
 * Expected trailing part of the user.dir path, written with forward slashes.
 */
private const val SYS_PROP_USER_DIR_UNITY_SUFFIX = "Temp/gradleOut/launcher"

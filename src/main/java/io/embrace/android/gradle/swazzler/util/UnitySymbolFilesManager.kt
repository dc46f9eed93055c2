package io.embrace.android.gradle.swazzler.util

private const val UNITY_SYMBOL_EXTENSION_2019 = ".sym.so"
/**
 * A name ending in .sym.so does not end in .sym, so each extension needs its own check.
 */
private const val UNITY_SYMBOL_IL2CPP_EXTENSION_2018 = ".sym"
private const val UNITY_SYMBOLS_NAME = "symbols"
private const val UNITY_SYMBOLS_SUFFIX_NAME = ".zip"
private const val UNITY_LIBRARY_DEFAULT_DIR_NAME = "unityLibrary"
private const val UNITY_SYMBOLS_DEFAULT_DIR_NAME = "StagingArea"
private const val BUFFER_SIZE = 2048

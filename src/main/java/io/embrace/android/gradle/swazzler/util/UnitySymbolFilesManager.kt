/*
 * Locates symbol files for an exported project and returns them as a UnitySymbolsDir.
 * getSymbolsDir checks, in order, an archive named in the config, two fixed symbols folders, and
 * then any file ending in "symbols.zip" in the root project or its parent. Only an archive is
 * passed to unzip, which unpacks it into the sub project's build folder for that variant. Every
 * failure returns null. Unpack errors are also logged and sent through sentryLogger.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import org.gradle.api.file.Directory

private const val UNITY_SYMBOL_EXTENSION_2019 = ".sym.so"
private const val UNITY_SYMBOL_IL2CPP_EXTENSION_2018 = ".sym"
private const val UNITY_SYMBOLS_NAME = "symbols"
private const val UNITY_SYMBOLS_SUFFIX_NAME = ".zip"
private const val UNITY_LIBRARY_DEFAULT_DIR_NAME = "unityLibrary"
private const val UNITY_SYMBOLS_DEFAULT_DIR_NAME = "StagingArea"
private const val BUFFER_SIZE = 2048

/**
 * Finds the symbols of a Unity export: the archive named in the Unity config, the export's
 * symbols folder, Unity's staging area, or a "*.symbols.zip" archive next to the export. An archive
 * is unpacked into the build folder of the sub project.
 */
class UnitySymbolFilesManager private constructor(private val sentryLogger: SentryLogger) {

    private val logger = Logger.newLogger(UnitySymbolFilesManager::class.java)

    object Factory {
        fun of(sentryLogger: SentryLogger) = UnitySymbolFilesManager(sentryLogger)
    }

    /**
     * Null when the project is not a Unity export with symbols.
     */
    fun getSymbolsDir(
        rootProjectDir: Directory,
        subProjectDir: Directory,
        variantInfo: AndroidCompactedVariantData,
        unityConfig: UnityConfig?
    ): UnitySymbolsDir? {
        val root = rootProjectDir.asFile
        // The root and its parent are searched. listOfNotNull drops the parent when the root has
        // none.
        val searchDirs = listOfNotNull(root, root.parentFile)
        val archiveName = unityConfig?.symbolsArchiveName
        val archive = if (archiveName != null) {
            // When a name is configured, only that name is tried. A miss returns null at once and
            // does not fall back to the folder or zip search.
            searchDirs.map { File(it, archiveName) }.firstOrNull { it.isFile }
                ?: return null.also { logger.warn("Unity symbols archive $archiveName was not found near ${root.path}") }
        } else {
            // A folder counts only if it holds symbol files, so an empty or missing symbols folder
            // is skipped.
            val folder = listOf(
                File(root, "$UNITY_LIBRARY_DEFAULT_DIR_NAME/$UNITY_SYMBOLS_NAME"),
                File(root.parentFile, "$UNITY_SYMBOLS_DEFAULT_DIR_NAME/$UNITY_SYMBOLS_NAME")
            ).firstOrNull { hasSymbolFiles(it) }
            if (folder != null) {
                logger.debug("Unity symbols folder found: ${folder.path}")
                return UnitySymbolsDir(folder)
            }
            // Takes the first match in the order listFiles returns, which is not fixed. A
            // directory that cannot be listed adds nothing.
            searchDirs.flatMap { it.listFiles()?.toList() ?: emptyList() }
                .firstOrNull { it.isFile && it.name.endsWith("$UNITY_SYMBOLS_NAME$UNITY_SYMBOLS_SUFFIX_NAME") }
                ?: return null
        }
        // dirName gives each variant its own folder, so variants do not overwrite each other's
        // unpacked symbols.
        val target = File(subProjectDir.asFile, "build/intermediates/embrace/unity/${variantInfo.dirName}")
        return try {
            unzip(archive, target)
            logger.debug("Unity symbols archive ${archive.path} unpacked into ${target.path}")
            UnitySymbolsDir(target)
        } catch (e: IOException) {
            logger.error("Failed to unpack Unity symbols archive ${archive.path}", e)
            sentryLogger.sendException(e)
            null
        }
    }

    /**
     * Walks the whole tree and stops at the first file with either symbol extension.
     */
    private fun hasSymbolFiles(dir: File): Boolean = dir.isDirectory && dir.walkTopDown().any {
        it.isFile && (it.name.endsWith(UNITY_SYMBOL_EXTENSION_2019) || it.name.endsWith(UNITY_SYMBOL_IL2CPP_EXTENSION_2018))
    }

    private fun unzip(archive: File, target: File) {
        // Clearing the target first keeps files from an earlier unpack out of the result.
        target.deleteRecursively()
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            val buffer = ByteArray(BUFFER_SIZE)
            // Directory entries are skipped, because each file's folders are made from its parent
            // path.
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                val out = File(target, entry.name)
                out.parentFile.mkdirs()
                out.outputStream().use { stream ->
                    var read: Int
                    // zip.read returns only the bytes of the current entry and signals its end
                    // with -1, so the loop copies one entry.
                    while (zip.read(buffer).also { read = it } > 0) stream.write(buffer, 0, read)
                }
            }
        }
    }
}

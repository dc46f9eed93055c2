package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.common.hash.Hashing
import com.google.common.io.Files
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.unity.UnitySymbolsDir
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.UploadFileParams
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.util.compression.ZstdFileCompressor
import java.io.File
import java.util.Base64
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.FileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory

private const val NDK_SYMBOLS_RESOURCE_NAME = "emb_ndk_symbols"

/**
 * Uploads the native symbols (.so files) of each architecture, compressed, and writes their ids
 * (SHA-1 of each file, per architecture and library) as a generated string resource.
 */
open class NdkUploadTask : GradleUploadTask() {
    private val logger = Logger.newLogger(NdkUploadTask::class.java)

    /**
     * With UNDEFINED, onRun uploads nothing but still writes a resource holding an empty map.
     */
    enum class NdkType { NATIVE, UNITY, UNDEFINED }

    /**
     * Receives values/ndk_symbols.xml.
     */
    @get:OutputDirectory
    val generatedEmbraceResourcesDirectory: DirectoryProperty = objects.directoryProperty()

    /**
     * Holds the compressed .so files, with one sub folder per architecture.
     */
    @get:OutputDirectory
    val deobfuscatedFilesDirPath: DirectoryProperty = objects.directoryProperty()

    @get:Input
    @get:Optional
    val urlSymbolUpload: Property<String> = objects.property(String::class.java)

    /**
     * Read with get() only for UNITY, which fails when the property has no value.
     */
    @get:Input
    @get:Optional
    val unitySymbolsDir: Property<UnitySymbolsDir> = objects.property(UnitySymbolsDir::class.java)

    @get:Input
    val ndkEnabled: Property<Boolean> = objects.property(Boolean::class.java)

    @get:Input
    val ndkType: Property<NdkType> = objects.property(NdkType::class.java)

    /**
     * Architecture folders of a NATIVE project.
     */
    @get:InputFiles
    val architectureFiles: ConfigurableFileCollection = objects.fileCollection()

    /**
     * setFrom replaces the collection's earlier sources instead of adding to them.
     */
    fun setArchitectureFilesForNative(files: FileCollection) {
        architectureFiles.setFrom(files)
    }

    override fun onRun() {
        // Each branch yields candidate entries. Only directories pass the filter, and sorting
        // fixes the order, e.g. arm64-v8a, then armeabi-v7a, then x86.
        val architectureDirs = when (ndkType.get()) {
            NdkType.NATIVE -> architectureFiles.files.toList()
            // listFiles returns null when the folder is missing or is not a folder, and that case
            // becomes an empty list.
            NdkType.UNITY -> unitySymbolsDir.get().unitySymbolsDir.listFiles()?.toList() ?: emptyList()
            else -> emptyList<File>().also { logger.warn("Unknown NDK project type; no symbols are uploaded.") }
        }.filter { it.isDirectory }.sortedBy { it.name }

        // sortedMapOf keeps the architectures in name order in the JSON.
        val symbols = sortedMapOf<String, Map<String, String>>()
        // A folder for which GetNativeSoFilesInDirectory returns null is skipped and gets no
        // entry. An empty list still adds the architecture, with an empty map.
        architectureDirs.forEach { archDir ->
            val soFiles = GetNativeSoFilesInDirectory().invoke(archDir)?.sortedBy { it.name } ?: return@forEach
            // Files are uploaded while the map is built, so a failed compression throws and ends
            // the task before the resource is written.
            symbols[archDir.name] = soFiles.associate { so -> so.name to uploadSymbolFile(archDir.name, so) }.toSortedMap()
        }
        // Runs even when the map is empty, in which case the resource holds an encoded empty JSON
        // object.
        writeSymbolsResource(symbols)
    }

    /**
     * Compresses and uploads one .so file; returns its id.
     */
    private fun uploadSymbolFile(arch: String, soFile: File): String {
        // The id is the SHA-1 of the uncompressed .so file, written as 40 lower-case hex
        // characters.
        @Suppress("DEPRECATION")
        val id = Files.asByteSource(soFile).hash(Hashing.sha1()).toString()
        // A per-architecture sub folder keeps libraries with the same name from overwriting each
        // other.
        val outputDir = File(deobfuscatedFilesDirPath.asFile.get(), arch)
        // A null result from the compressor fails the whole task.
        val compressed = ZstdFileCompressor(sentryLogger, buildReporter).compress(soFile, outputDir.path)
            ?: throw TaskException("Failed to compress ${soFile.path}", IllegalStateException(soFile.path))
        // The upload name includes the architecture, e.g. 'arm64-v8a/libfoo.so', and no build id
        // is sent.
        val result = dependencyInjectionProvider.get().getNetworkService().uploadFile(
            UploadFileParams(
                endpoint = EmbraceEndpoint.NDK,
                appId = appId.get(),
                apiToken = apiToken.get(),
                fileToUpload = compressed,
                fileName = "$arch/${soFile.name}",
                buildId = null
            )
        )
        // A failed or unsent upload is only logged. The id is still returned and written into the
        // resource.
        logUploadResult(logger, result, "the symbols of $arch/${soFile.name} (id=$id)")
        return id
    }

    private fun writeSymbolsResource(symbols: Map<String, Map<String, String>>) {
        // values/ is the folder Android reads default string resources from; mkdirs creates it
        // when it is missing.
        val valuesDir = File(generatedEmbraceResourcesDirectory.asFile.get(), "values").apply { mkdirs() }
        // Base64 output uses only letters, digits, '+', '/' and '=', so the JSON's quotes and
        // braces need no XML escaping.
        val encoded = Base64.getEncoder().encodeToString(Gson().toJson(symbols).toByteArray(Charsets.UTF_8))
        // translatable="false" tells Android lint that this string needs no translations.
        File(valuesDir, "ndk_symbols.xml").writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" +
                "    <string name=\"$NDK_SYMBOLS_RESOURCE_NAME\" translatable=\"false\">$encoded</string>\n</resources>\n"
        )
    }
}

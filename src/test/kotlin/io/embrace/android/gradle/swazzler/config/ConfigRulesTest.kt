/*
 * Tests the configuration layer. A Gson deserializer turns embrace-config.json text into a
 * VariantConfiguration, a Gradle value source chooses which config file a variant reads, smart
 * defaults are derived from the project layout, and the Unity symbols manager locates symbol
 * files. Each test builds a throwaway Gradle project inside the JUnit temp folder and writes the
 * files it needs between calls. Because the providers and managers look at the disk when they are
 * called, the order of writes and calls within a test decides what each assertion sees.
 */
package io.embrace.android.gradle.swazzler.config

import com.google.gson.GsonBuilder
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.RecordingSentryLogger
import io.embrace.android.gradle.swazzler.config.unity.UnityConfig
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilderForValueSource.VariantConfigurationValueSource
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.ProjectType
import io.embrace.android.gradle.swazzler.util.UnitySymbolFilesManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ConfigRulesTest {

    @TempDir
    lateinit var temp: File

    /**
     * The deserializer is built with "release" and "1.0", which is why every expected
     * VariantConfiguration ends with those two values.
     */
    private fun parse(json: String): VariantConfiguration = GsonBuilder().registerTypeAdapter(
        VariantConfiguration::class.java,
        VariantConfigurationDeserializer(Logger.newLogger(ConfigRulesTest::class.java), "release", "1.0")
    ).create().fromJson(json, VariantConfiguration::class.java)

    /**
     * The same string fills three of the variant data fields, so variant("release") gives a
     * variant whose build type folder is src/release and whose name is "release".
     */
    private fun variant(buildType: String) = AndroidCompactedVariantData(buildType, "", buildType, "1.0", buildType, false)

    @Test
    fun `the deserializer reads each key and accepts booleans as text or 0 and 1`() {
        // The expected value holds sdk_config as this same JSON text, so the nested "yes" and 1
        // come through without change.
        val sdkConfig = """{"taps":{"capture_coordinates":"yes"},"session":{"async_end":1}}"""
        // "TRUE" in upper case still reads as true.
        assertEquals(
            VariantConfiguration("abcde", "token", true, sdkConfig, UnityConfig("symbols.zip"), "release", "1.0"),
            parse("""{"app_id":"abcde","api_token":"token","ndk_enabled":"TRUE","sdk_config":$sdkConfig,"unity":{"symbols_archive_name":"symbols.zip"}}""")
        )
        // The number 0 reads as false, just as 1 reads as true in the nested session block.
        assertEquals(false, parse("""{"ndk_enabled":0}""").ndkEnabled)
        // A bad ndk_enabled is only logged; a bad sdk_config field keeps the section.
        assertNull(parse("""{"ndk_enabled":2}""").ndkEnabled)
        // An empty unity object gives a UnityConfig whose archive name is null, not a null unity
        // config.
        assertEquals(UnityConfig(null), parse("""{"unity":{}}""").unityConfig)
    }

    @Test
    fun `the deserializer refuses invalid values with the key's message`() {
        // Each pair is an input document and a piece of text the SwazzlerException message must
        // contain; a JSON null and a plain string are both refused for sdk_config.
        for ((json, message) in listOf(
            """{"app_id":{"id":1}}""" to "An error occurred when reading app_id",
            """{"api_token":{}}""" to "An error occurred when reading api_token",
            """{"sdk_config":null}""" to "An error occurred when reading sdk_config",
            """{"sdk_config":"text"}""" to "An error occurred when reading sdk_config",
            """{"unity":{"symbols_archive_name":""}}""" to "cannot be an empty string"
        )) {
            // The JSON is the assertion message, so a failure names the case that broke.
            val error = assertThrows<SwazzlerException>(json) { parse(json) }
            assertTrue(error.message!!.contains(message), error.message)
        }
    }

    @Test
    fun `the variant's build type folder wins over src main, and no file leaves the value absent`() {
        val project = ProjectBuilder.builder().withProjectDir(temp).build()
        // Each call creates a new provider, and the file lookup happens when the provider is
        // queried, so files written after an earlier call are seen.
        fun read(buildType: String) = project.providers.of(VariantConfigurationValueSource::class.java) {
            it.parameters.projectDirectory.set(project.layout.projectDirectory)
            it.parameters.variantData.set(variant(buildType))
        }
        // With no config file in either folder, the provider is absent rather than failing.
        assertFalse(read("debug").isPresent)
        File(temp, "src/main").mkdirs()
        File(temp, "src/main/embrace-config.json").writeText("""{"app_id":"mainx"}""")
        File(temp, "src/release").mkdirs()
        File(temp, "src/release/embrace-config.json").writeText("""{"app_id":"relea"}""")
        // Debug has no src/debug folder, so it falls back to src/main.
        assertEquals("mainx", read("debug").get().appId)
        assertEquals("relea", read("release").get().appId)
        // The variant name comes from the variant data, since the file holds only app_id.
        assertEquals("release", read("release").get().variantName)
        // "[1]" is valid JSON but an array, so reading fails, and the error text names the config
        // file.
        File(temp, "src/release/embrace-config.json").writeText("[1]")
        assertTrue(assertThrows<Exception> { read("release").get() }.toString().contains("embrace-config.json"))
    }

    @Test
    fun `smart defaults follow the project`() {
        val root = ProjectBuilder.builder().withProjectDir(temp).build()
        val launcher = ProjectBuilder.builder().withName("launcher").withParent(root).build()
        // The result depends on whether a sibling project named unityLibrary exists under the same
        // root, and it is checked at call time: creating that project later flips the answer for
        // the same launcher.
        assertFalse(SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(launcher))
        ProjectBuilder.builder().withName("unityLibrary").withParent(root).build()
        assertTrue(SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(launcher))

        // Unity and native projects default to NDK on, and any other type defaults to off.
        assertEquals(
            listOf(true, true, false),
            listOf(ProjectType.UNITY, ProjectType.NATIVE, ProjectType.OTHER).map { SmartDefaultsProvider.getNdkEnabledSmartDefault(it) }
        )
        // This machine's file system tells names that differ only in case apart.
        assertFalse(SmartDefaultsProvider.encodeExtractedFileNamesSmartDefault)
    }

    @Test
    fun `unity symbols come from the export, an archive it names, or a symbols zip beside it`() {
        // The project folder is temp/export, so temp is the folder that sits beside the export,
        // where the symbols zip is placed.
        val project = ProjectBuilder.builder().withProjectDir(File(temp, "export")).build()
        val root = project.layout.projectDirectory
        val manager = UnitySymbolFilesManager.Factory.of(RecordingSentryLogger())
        fun find(config: UnityConfig?) = manager.getSymbolsDir(root, root, variant("release"), config)?.unitySymbolsDir

        // With no export symbols and no archive present, there is no symbols folder.
        assertNull(find(null))
        // The archive is found without any config because its name ends in .symbols.zip and it
        // sits beside the export.
        val archive = File(temp, "game-1.0.symbols.zip")
        ZipOutputStream(archive.outputStream()).use {
            it.putNextEntry(ZipEntry("arm64-v8a/libil2cpp.sym.so"))
            it.write("symbols".toByteArray())
        }
        // The archive is unpacked, and each entry keeps its relative path inside the returned
        // folder.
        val unpacked = find(null)!!
        assertEquals("symbols", File(unpacked, "arm64-v8a/libil2cpp.sym.so").readText())
        // A configured archive name that matches no file gives null, with no fallback to the other
        // zip.
        assertNull(find(UnityConfig("other.zip")))
        // Naming the archive explicitly gives the same unpacked folder as finding it
        // automatically.
        assertEquals(unpacked, find(UnityConfig(archive.name)))

        // Once unityLibrary/symbols exists inside the export, it is used in place of the zip; the
        // returned folder is symbols, the parent of the x86 ABI folder.
        val exported = File(temp, "export/unityLibrary/symbols/x86")
        exported.mkdirs()
        File(exported, "libmain.sym").writeText("symbols")
        assertEquals(exported.parentFile, find(null))
    }
}

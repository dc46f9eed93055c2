/*
 * Runs end-to-end Gradle builds of fresh copies of example/ through stubs/gradle.sh, with the
 * plugin pointed at a local upload server process. It then checks generated resources,
 * instrumented classes, APK entries and the files the server wrote under target/jobs/uploads. The
 * companion object holds the server process and its port, so startServer must run before any
 * gradle() call, because each build gets the port in embrace.baseUrl. The upload tree is cleared
 * once per class and shared by every test, so each test uses its own app id to keep its uploads
 * apart.
 */
package io.embrace.android.gradle.swazzler

import com.github.luben.zstd.ZstdInputStream
import com.google.gson.JsonParser
import java.io.File
import java.util.zip.ZipFile
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * The plugin in its host: copies of example/ built by the assembled Gradle 7.6 with AGP 7.4.2,
 * uploading to the upload server stand-in.
 */
class JobsTest {

    companion object {
        /**
         * Resolves the empty path against the working directory, so stubs/, example/ and target/
         * are all found relative to where the tests run.
         */
        private val root = File("").absoluteFile
        private val uploads = File(root, "target/jobs/uploads")
        private lateinit var server: Process
        private var port = 0

        @BeforeAll
        @JvmStatic
        fun startServer() {
            // Clears uploads from earlier runs, so single() lookups in uploaded() never see stale
            // files.
            uploads.deleteRecursively()
            // Port 0 lets the server pick a free port, and stderr is discarded so it cannot fill
            // an unread pipe.
            server = ProcessBuilder("python3", "stubs/upload-server.py", "--port", "0", "--dir", uploads.path)
                .directory(root).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Takes the text after the last space of the server's first stdout line as the port; a
            // line ending in " 41567" gives 41567. If the line does not end in a number, toInt
            // throws and every test is skipped.
            port = server.inputStream.bufferedReader().readLine().substringAfterLast(' ').toInt()
        }

        @AfterAll
        @JvmStatic
        fun stopServer() {
            server.destroy()
        }
    }

    /**
     * The edit block runs with the new directory as its receiver after the default config is
     * written, so it can overwrite or delete that config.
     */
    private fun project(name: String, appId: String, edit: File.() -> Unit = {}): File {
        val dir = File(root, "target/jobs/$name")
        dir.deleteRecursively()
        File(root, "example").copyRecursively(dir)
        // Removes outputs and generated files that may have been copied from example/, so the
        // assertions only see what this run produced.
        listOf("build", ".gradle", "embrace-swazzling-rules.json", "test_checkpoints.txt").forEach { File(dir, it).deleteRecursively() }
        File(dir, "src/main/embrace-config.json").writeText(
            """{"app_id": "$appId", "api_token": "0123456789abcdef0123456789abcdef", "ndk_enabled": false}"""
        )
        dir.edit()
        return dir
    }

    private fun gradle(dir: File, vararg args: String, succeeds: Boolean = true): String {
        // Runs from root with -p pointing at the copy, and always sends uploads to the local
        // server.
        val process = ProcessBuilder(listOf("stubs/gradle.sh", "-p", dir.path, "-Pembrace.baseUrl=http://localhost:$port") + args)
            .directory(root).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // Passes whenever the exit status matches the expectation, so a build that must fail
        // passes when it fails, and the full log becomes the failure message.
        assertEquals(succeeds, process.waitFor() == 0, output)
        return output
    }

    /**
     * The surrounding newlines keep appended blocks from joining the last line of build.gradle.
     */
    private fun File.appendBuildScript(text: String) = File(this, "build.gradle").appendText("\n$text\n")

    /**
     * Places a bundle and source map where a React Native release build would put them, and
     * registers an empty copyReleaseBundledJs task so the tests can name it on the command line.
     */
    private fun File.addReactNativeBundle() {
        File(this, "build/generated/assets/react/release").mkdirs()
        File(this, "build/generated/assets/react/release/index.android.bundle").writeText("var bundle = 1;")
        File(this, "build/generated/sourcemaps/react/release").mkdirs()
        File(this, "build/generated/sourcemaps/react/release/index.android.bundle.map").writeText("{\"version\":3}")
        appendBuildScript("tasks.register('copyReleaseBundledJs')")
    }

    /**
     * For name emb_app_id, a line <string name="emb_app_id">asmjb</string> gives asmjb; a missing
     * file or entry throws.
     */
    private fun buildInfo(dir: File, variant: String, name: String): String =
        Regex("<string name=\"$name\">([^<]*)</string>")
            .find(File(dir, "build/generated/embrace/res/$variant/values/build_info.xml").readText())!!.groupValues[1]

    /**
     * Walks every build-id subfolder and drops the .meta.json sidecars, so only payloads remain
     * and each payload's parent folder name is its id.
     */
    private fun uploaded(endpoint: String, appId: String): List<File> =
        File(uploads, "$endpoint/$appId").walkTopDown().filter { it.isFile && !it.name.endsWith(".meta.json") }.toList()

    private fun unzstd(file: File) = ZstdInputStream(file.inputStream()).use { it.readBytes() }

    /**
     * Prefix matching collects several entries at once: "classes" matches classes.dex,
     * classes2.dex and so on.
     */
    private fun entryBytes(zip: File, prefix: String) = ZipFile(zip).use { z ->
        z.entries().toList().filter { it.name.startsWith(prefix) }.map { z.getInputStream(it).readBytes() }
    }

    /**
     * ISO-8859-1 maps every byte to one char, so any binary decodes without loss and ASCII names
     * inside class, dex or arsc bytes can be searched.
     */
    private fun ByteArray.contains(text: String) = String(this, Charsets.ISO_8859_1).contains(text)

    @Test
    fun `asm build configures, injects, instruments, installs, uploads and reports`() {
        // A release-only config with its own app id checks that the build type's file overrides
        // src/main.
        val dir = project("asm", "asmjb") {
            File(this, "src/release").mkdirs()
            File(this, "src/release/embrace-config.json").writeText(
                """{"app_id": "relea", "api_token": "0123456789abcdef0123456789abcdef"}"""
            )
            // The escaped $ hands Gradle the literal class name MainActivity$2.
            appendBuildScript("swazzler {\n instrumentWebview = false\n classSkipList = ['com.example.app.MainActivity\$2']\n}")
        }
        // embrace.testCheckpoints=true is what makes test_checkpoints.txt appear for the J14
        // checks.
        gradle(dir, "assembleDebug", "assembleRelease", "-Pembrace.testCheckpoints=true")

        // J1, J2: the build type's config wins over src/main; the values reach the APK's resources.
        assertEquals("asmjb", buildInfo(dir, "debug", "emb_app_id"))
        assertEquals("relea", buildInfo(dir, "release", "emb_app_id"))
        val releaseBuildId = buildInfo(dir, "release", "emb_build_id")
        val arsc = entryBytes(File(dir, "build/outputs/apk/release/example-release.apk"), "resources.arsc").single()
        assertTrue(arsc.contains("emb_build_id") && arsc.contains(releaseBuildId))

        // J3: onClick calls its hook; the switched-off and skipped classes stay as javac wrote them.
        val instrumented = File(dir, "build/intermediates/asm_instrumented_project_classes/debug/com/example/app")
        val javac = File(dir, "build/intermediates/javac/debug/classes/com/example/app")
        assertTrue(File(instrumented, "MainActivity\$1.class").readBytes().contains("_preOnClick"))
        for (name in listOf("MainActivity\$2.class", "ExampleWebViewClient.class")) {
            // Byte-for-byte equality with the javac output proves these classes were left
            // untouched.
            assertArrayEquals(File(javac, name).readBytes(), File(instrumented, name).readBytes(), name)
        }

        // J10: the installed SDK artifacts, core and OkHttp, are packaged.
        val dex = entryBytes(File(dir, "build/outputs/apk/debug/example-debug.apk"), "classes")
        // Dex files store class names as descriptors like Lpkg/Name;, and the class may be in any
        // of the dex files.
        assertTrue(dex.any { it.contains("Lio/embrace/android/embracesdk/ViewSwazzledHooks;") })
        assertTrue(dex.any { it.contains("Lio/embrace/android/embracesdk/okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder;") })

        // J6: the compressed mapping of the release build, under its app id and build id.
        val mapping = uploaded("upload/mapping", "relea").single()
        // The mapping is filed under a folder named after the release build id read from
        // build_info.xml.
        assertEquals(releaseBuildId, mapping.parentFile.name)
        assertArrayEquals(File(dir, "build/outputs/mapping/release/mapping.txt").readBytes(), unzstd(mapping))

        // J11: static data names this build's variants; the dynamic data carries its request id.
        val static = File(uploads, "build/static").listFiles()!!.map { JsonParser.parseString(it.readText()).asJsonObject }
            .single { it.toString().contains(releaseBuildId) }
        // The id of the one static record that mentions this build id must appear in some dynamic
        // record.
        val requestId = static["id"].asString
        assertTrue(File(uploads, "build/dynamic").listFiles()!!.any { it.readText().contains(requestId) })

        // J14
        val checkpoints = JsonParser.parseString(File(dir, "test_checkpoints.txt").readText()).asJsonObject
        assertEquals("true", checkpoints["embrace_started"].asString)
        assertEquals("true", checkpoints["embrace_finished"].asString)
        for ((key, task) in listOf(
            "embrace_task_registered" to "injectEmbraceResourcesDebug",
            "embrace_task_configured" to "deobfuscationMappingUploadTaskRelease",
            "embrace_task_executed" to "deobfuscationMappingUploadTaskRelease"
        )) {
            // Each checkpoint key holds an array of task names, and the listed task only has to be
            // one of them.
            assertTrue(checkpoints[key].asJsonArray.any { it.asString == task }, "$key $task")
        }
    }

    @Test
    fun `transform api instruments classes and writes swazzling rules`() {
        val dir = project("transform", "trnsf")
        // The transform path is selected here, and its output is read from
        // intermediates/transforms/swazzle.
        gradle(dir, "generateEmbraceSwazzlingRulesForDebug", "-Pembrace.useAsmTransformApi=false")

        val output = File(dir, "build/intermediates/transforms/swazzle/debug")
        // single() also fails if the class is missing or appears twice.
        val onClick = output.walkTopDown().single { it.name == "MainActivity\$1.class" }
        assertTrue(onClick.readBytes().contains("_preOnClick"))
        val okhttp = output.listFiles()!!.filter { it.name.endsWith(".jar") }
            .flatMap { entryBytes(it, "okhttp3/OkHttpClient\$Builder.class") }.single()
        assertTrue(okhttp.contains("_constructorOnPostBody") && okhttp.contains("_preBuild"))

        val rules = JsonParser.parseString(File(dir, "embrace-swazzling-rules.json").readText()).asJsonObject
        assertEquals(2, rules["v"].asInt)
        // "r" maps keys to arrays of class names; the checks need one entry that is just "*" and
        // one that lists okhttp3.Address but not the Builder.
        val jars = rules["r"].asJsonObject.entrySet().map { it.value.asJsonArray.map { c -> c.asString } }
        assertTrue(jars.any { it == listOf("*") })
        assertTrue(jars.any { "okhttp3.Address" in it && "okhttp3.OkHttpClient\$Builder" !in it })
    }

    @Test
    fun `a missing, malformed or deprecated configuration stops the build with its message`() {
        val missing = project("missing-config", "missin") { File(this, "src/main/embrace-config.json").delete() }
        // Each failure shows up on the help task, so it happens while the project is configured.
        assertTrue(gradle(missing, "help", succeeds = false).contains("Unable to build VariantConfiguration for variant=debug"))

        val badAppId = project("bad-app-id", "bad") {
            // An object where app_id should be a string.
            File(this, "src/main/embrace-config.json").writeText("""{"app_id": {"id": 1}, "api_token": "0123456789"}""")
        }
        assertTrue(gradle(badAppId, "help", succeeds = false).contains("An error occurred when reading app_id"))

        // Just having swazzler.json present, even empty, fails the build.
        val deprecated = project("deprecated", "depre") { File(this, "swazzler.json").writeText("{}") }
        assertTrue(gradle(deprecated, "help", succeeds = false).contains("swazzler.json is no longer supported"))
    }

    @Test
    fun `a known issue ends the build with guidance and disabled build data is not sent`() {
        val dir = project("known-issue", "known") {
            appendBuildScript("tasks.register('failing') { doLast { throw new GradleException('Unsupported class file major version 99') } }")
        }
        val output = gradle(dir, "failing", "-Pembrace.disableCollectBuildData=true", succeeds = false)
        assertTrue(output.contains("AGP was unable to transform all jars correctly"))
        // Searches every build-data file for the quoted app id; because that id is unique to this
        // test, data from other tests cannot match.
        val sent = File(uploads, "build").walkTopDown().filter { it.isFile }.any { it.readText().contains("\"known\"") }
        assertFalse(sent)
    }

    @Test
    fun `native symbols and the react native source map are uploaded`() {
        val dir = project("native", "natve") {
            File(this, "src/main/embrace-config.json").writeText(
                """{"app_id": "natve", "api_token": "0123456789abcdef0123456789abcdef", "ndk_enabled": true}"""
            )
            for (arch in listOf("arm64-v8a", "x86_64")) {
                File(this, "symbols/$arch").mkdirs()
                // The arch-specific content lets the later check tell the uploaded files apart.
                File(this, "symbols/$arch/libnative.so").writeText("ELF $arch")
            }
            addReactNativeBundle()
            appendBuildScript("swazzler { customSymbolsDirectory = 'symbols' }\next.react = [bundleAssetName: 'index.android.bundle']")
        }
        gradle(dir, "ndkUploadTaskDebug", "ndkUploadTaskRelease", "copyReleaseBundledJs")

        // J7: each architecture's .so, compressed, and their ids as a generated resource.
        val symbols = uploaded("upload/ndk", "natve")
        assertEquals(setOf("arm64-v8a", "x86_64"), symbols.map { it.parentFile.name }.toSet())
        // Picks the x86_64 upload by its folder and checks the decompressed bytes.
        assertEquals("ELF x86_64", String(unzstd(symbols.single { it.parentFile.name == "x86_64" })))
        assertTrue(File(dir, "build/generated/embrace/res/release/values/ndk_symbols.xml").readText().contains("emb_ndk_symbols"))
        // Each variant compresses into its own folder.
        assertEquals(listOf("libnative.so"), File(dir, "build/outputs/embrace/native/mapping/debug/x86_64").list()?.toList())

        // J9
        val sourceMap = JsonParser.parseString(uploaded("upload/sourcemap", "natve").single().readText()).asJsonObject
        assertEquals("var bundle = 1;", sourceMap["bundle"].asString)
        assertEquals("{\"version\":3}", sourceMap["sourcemap"].asString)
    }

    @Test
    fun `a unity export uploads its symbols and il2cpp mapping`() {
        val dir = project("unity", "unity") {
            File(this, "src/main/embrace-config.json").writeText(
                """{"app_id": "unity", "api_token": "0123456789abcdef0123456789abcdef"}"""
            )
            File(this, "unityLibrary/symbols/armeabi-v7a").mkdirs()
            File(this, "unityLibrary/symbols/armeabi-v7a/libil2cpp.sym.so").writeText("ELF il2cpp")
            val il2cpp = File(this, "unityLibrary/src/main/Il2CppOutputProject/Source/il2cppOutput/Symbols")
            il2cpp.mkdirs()
            File(il2cpp, "LineNumberMappings.json").writeText("{\"mappings\":[]}")
            addReactNativeBundle()
        }
        gradle(dir, "ndkUploadTaskRelease", "copyReleaseBundledJs")

        // J7 (Unity), with ndk enabled by the smart default; J8 after it.
        assertEquals("ELF il2cpp", String(unzstd(uploaded("upload/ndk", "unity").single())))
        val mapping = uploaded("upload/il2cpp", "unity").single()
        // The sidecar must name the same id as the payload's folder, including the exact spacing
        // after the colon.
        assertTrue(File(mapping.path + ".meta.json").readText().contains("\"id\": \"${mapping.parentFile.name}\""))
        assertEquals("{\"mappings\":[]}", String(unzstd(mapping)))
        // J9 without the react extra property.
        val sourceMap = JsonParser.parseString(uploaded("upload/sourcemap", "unity").single().readText()).asJsonObject
        assertEquals("var bundle = 1;", sourceMap["bundle"].asString)
    }
}

/*
 * Tests OkHttpNetworkService against a local Python upload server that runs in a child process for
 * each test. startServer must run first, because the service's base URL includes the port the
 * server prints on startup; stopServer kills the process afterwards. The server writes what it
 * receives under temp/server, so the tests check results both through the HttpCallResult type and
 * through the files on disk.
 */
package io.embrace.android.gradle.swazzler.network

import java.io.File
import java.net.ServerSocket
import okhttp3.OkHttpClient
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * OkHttpNetworkService against the upload server stand-in.
 */
class NetworkServiceTest {

    @TempDir
    lateinit var temp: File
    private lateinit var server: Process
    private lateinit var service: OkHttpNetworkService

    @BeforeEach
    fun startServer() {
        // Port 0 lets the server take any free port. This needs python3 on the PATH and the script
        // path to resolve from the working directory.
        server = ProcessBuilder("python3", "stubs/upload-server.py", "--port", "0", "--dir", File(temp, "server").path).start()
        // This blocks until the server prints its first line, whose last space-separated word is
        // the port.
        val port = server.inputStream.bufferedReader().readLine().substringAfterLast(' ')
        service = OkHttpNetworkService(OkHttpClient(), "http://localhost:$port/")
    }

    @AfterEach
    fun stopServer() {
        server.destroy()
    }

    /**
     * Each call rewrites mapping.txt with "a -> b"; passing null for the build id produces the 400
     * case below.
     */
    private fun upload(buildId: String?) = service.uploadFile(
        UploadFileParams(EmbraceEndpoint.PROGUARD, "abcde", "token", File(temp, "mapping.txt").apply { writeText("a -> b") }, "mapping.txt", buildId)
    )

    @Test
    fun `an accepted upload or post is a success`() {
        assertTrue(upload("build-1") is HttpCallResult.Success)
        assertEquals("a -> b", File(temp, "server/upload/mapping/abcde/build-1/mapping.txt").readText())
        assertTrue(service.postJson(PostJsonParams(EmbraceEndpoint.STATIC_BUILD_DATA, """{"id":"1"}""")) is HttpCallResult.Success)
        // The first JSON post is stored as 0.json under build/static.
        assertEquals("""{"id":"1"}""", File(temp, "server/build/static/0.json").readText())
    }

    @Test
    fun `an error status is a failure with its code and message`() {
        // Leaving out the build id makes the server answer 400, and that status becomes a Failure
        // rather than an Error.
        val result = upload(null) as HttpCallResult.Failure
        assertEquals(400, result.code)
        assertTrue(result.errorMessage!!.contains("missing id"))
    }

    @Test
    fun `a refused connection is an error`() {
        // The socket is bound to get a free port and then closed, so nothing listens on that port
        // and the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = OkHttpNetworkService(OkHttpClient(), "http://localhost:$closedPort", muteLogs = true)
        val result = unreachable.postJson(PostJsonParams(EmbraceEndpoint.DYNAMIC_BUILD_DATA, "{}"))
        // A transport failure comes back as an Error that holds the exception, with no status
        // code.
        assertTrue((result as HttpCallResult.Error).exception is java.net.ConnectException)
    }
}

/*
 * Starts the real AppServer on a free loopback port and drives it over HTTP with the JDK client,
 * checking the port bind, the license guard and the fallback page. The temporary data directory
 * holds no license public key, so the license is invalid. The status route still answers and says
 * why, while every other API path tried here answers 402.
 */
package app.routes

import com.altatix.cli.license.LicenseGate
import com.altatix.client.Json
import java.net.BindException
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The server as the program starts it, license guard included, over real HTTP. */
class AppServerTest {
    @TempDir
    lateinit var dataDir: Path

    private val http = HttpClient.newHttpClient()

    private fun get(port: Int, path: String): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).build(), HttpResponse.BodyHandlers.ofString())

    @Test
    fun `starts on its port, refuses a second bind, and guards every API path but the license status`() {
        // Binding port 0 and closing the socket gives a port that was free a moment ago, which the
        // server then binds.
        val port = ServerSocket(0).use { it.localPort }
        AppServer(dataDir, port, LicenseGate(dataDir)).startServer(null)
        // A second server on the same port must fail with BindException instead of starting
        // silently.
        assertThrows<BindException> { AppServer(dataDir, port, LicenseGate(dataDir)).startServer(null) }

        val status = get(port, "/api/license/status")
        assertEquals(200, status.statusCode())
        val body = Json.mapper.readTree(status.body())
        assertFalse(body["valid"].asBoolean())
        assertEquals("The license public key is missing.", body["message"].asString())

        // The percent-encoded spelling of /api/preferences and an unknown route are refused too.
        // The guard therefore acts before routing, since the unknown route gets 402 and not 404.
        for (path in listOf("/api/preferences", "/%61pi/preferences", "/api/license/usage-sharing", "/api/no-such-route")) {
            val refused = get(port, path)
            assertEquals(402, refused.statusCode(), path)
            assertEquals("License required", refused.body(), path)
        }

        val page = get(port, "/")
        assertEquals(404, page.statusCode())
        assertTrue(page.body().contains("The UI is not built"), page.body())
    }
}

/*
 * Posts a one-step flow for a named device to the mobile run route twice. Before any folder is
 * open it must answer 409. After the empty temp folder is opened, the run must come back BLOCKED
 * with an error naming Maestro.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A mobile flow through `/api/mobilepilot/runs`: no device can be had here, so Maestro's stand-in blocks it. */
class MobileFlowRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    @Test
    fun `a mobile flow answers BLOCKED with the reason, and needs an open folder`() = testApplication {
        installRoutes(appServer(dataDir))
        val flow = Json.write(mapOf("flow" to "appId: com.example.shop\n---\n- launchApp\n", "device" to "emulator-5554"))
        // With no open folder the run is refused with 409, before the flow is tried.
        assertEquals(409, client.post("/api/mobilepilot/runs") { setBody(flow) }.status.value)
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
        val run = Json.mapper.readTree(client.post("/api/mobilepilot/runs") { setBody(flow) }.bodyAsText())
        assertEquals("BLOCKED", run["status"].asString())
        assertContains(run["error"].asString(), "Maestro")
    }
}

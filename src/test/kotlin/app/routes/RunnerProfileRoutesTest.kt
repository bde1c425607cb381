/*
 * Tests the two profiling routes on spin.py, a script that keeps the CPU busy for about four
 * seconds. The first part streams the configuration's run under the Python sampler and expects a
 * profile event naming spin. The second part starts the configuration, polls its stats until a
 * process shows up, and samples that process by pid and startedAt. The same pid with a wrong
 * startedAt answers 409.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Profiles of the runner's processes: a run's process sampled from outside, a configuration under the Python sampler. */
class RunnerProfileRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    @Test
    fun `a run's process is sampled and a configuration streams its Python profile`() = testApplication {
        installRoutes(appServer(dataDir))
        // The four-second busy loop keeps spin() on the stack long enough for both samplers to
        // catch it.
        Files.writeString(folder.resolve("spin.py"), "import time\n\ndef spin():\n    end = time.time() + 4\n    while time.time() < end:\n        sum(range(2000))\n\nspin()\n")
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
        val config = mapOf("name" to "spin", "launch" to mapOf("executable" to "python3", "args" to listOf("spin.py")))
        val id = Json.mapper.readTree(client.post("/api/runner/configurations") { setBody(Json.write(config)) }.bodyAsText())["id"].asString()

        // The Python sampler's run of the configuration names the function it spins in.
        val stream = client.post("/api/runner/configurations/$id/python-profile").bodyAsText()
        assertContains(stream, "event: profile")
        assertContains(stream, "spin")

        // start answers a list of runs; the first one is used.
        val run = Json.mapper.readTree(client.post("/api/runner/configurations/$id/start").bodyAsText())[0]
        var process = Json.mapper.readTree(client.get("/api/runner/runs/${run["id"].asString()}/stats").bodyAsText())["processes"]
        // Right after start, stats may list no process yet, so it polls up to 50 times, 100 ms
        // apart. If none appears, process[0] fails below.
        repeat(50) { if (process.isEmpty) { delay(100); process = Json.mapper.readTree(client.get("/api/runner/runs/${run["id"].asString()}/stats").bodyAsText())["processes"] } }
        val pid = process[0]["pid"].asLong()
        // startedAt from stats is passed with the pid, so the route can check it is the same
        // process.
        val sampled = client.post("/api/runner/runs/${run["id"].asString()}/profile/$pid?startedAt=${process[0]["startedAt"].asLong()}").bodyAsText()
        assertContains(sampled, "event: profile")
        // A process of the run is named by its pid and start time both.
        assertEquals(409, client.post("/api/runner/runs/${run["id"].asString()}/profile/$pid?startedAt=1").status.value)
    }
}

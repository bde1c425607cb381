/*
 * Tests the operate routes on a fresh app server per test. The first two tests build a real git
 * repository in the temp folder with fixed author and committer dates, so commit order and week
 * grouping are deterministic. They then read the timeline, its weekly pages, a commit's tree, and
 * a written week summary that is also pushed to a live socket. The third test opens an empty
 * folder and checks how the Docker, Kubernetes and cloud routes answer when their services cannot
 * be reached: status codes, messages, a log stream's frames, a watch's close code and the recorded
 * activity.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The operate routes: the timeline over a git history made here, and Docker, Kubernetes and cloud through their stand-ins. */
class OperateRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    /** Three commits: two in the week of Monday 2026-01-05, one two weeks later. */
    private fun history() {
        git("init", "-q")
        // The first two commits fall in one week and the third two weeks later, which leaves an
        // empty week between them.
        commit("a.txt", "2026-01-06T10:00:00Z", "Add a")
        commit("b.txt", "2026-01-08T10:00:00Z", "Add b")
        commit("a.txt", "2026-01-20T10:00:00Z", "Change a")
    }

    private fun commit(file: String, date: String, message: String) {
        Files.writeString(folder.resolve(file), message)
        git("add", file)
        // Identity is passed with -c, so no global git config is needed; both dates are set
        // through the environment, so the commit times do not depend on the clock.
        git("-c", "user.name=Ada", "-c", "user.email=ada@example.com", "commit", "-q", "-m", message, env = mapOf("GIT_AUTHOR_DATE" to date, "GIT_COMMITTER_DATE" to date))
    }

    private fun git(vararg args: String, env: Map<String, String> = emptyMap()) {
        // inheritIO sends git's output to the test's console, and a non-zero exit fails the test
        // at once.
        val process = ProcessBuilder(listOf("git", *args)).directory(folder.toFile()).inheritIO().apply { environment().putAll(env) }.start()
        assertEquals(0, process.waitFor())
    }

    private suspend fun ApplicationTestBuilder.json(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private fun JsonNode.items(): List<JsonNode> = iterator().asSequence().toList()

    /**
     * Assumes installRoutes has already run; the body names the temp folder to open.
     */
    private suspend fun ApplicationTestBuilder.open() {
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
    }

    @Test
    fun `the timeline lists the commits, pages by week and opens a commit's tree`() = testApplication {
        history()
        installRoutes(appServer(dataDir))
        open()
        val timeline = json("/api/timeline")
        // Events are listed newest first.
        assertEquals(listOf("Change a", "Add b", "Add a"), timeline["events"].items().map { it["subject"].asString() })
        // Only weeks that contain commits are listed, newest first, each named by its Monday; the
        // empty week between them is absent.
        assertEquals(listOf("2026-01-19", "2026-01-05"), timeline["weeks"].items().map { it.asString() })

        // No start is the newest week; a day inside a week names that week, and the neighbours skip empty weeks.
        val newest = json("/api/timeline/week")
        assertEquals("2026-01-19" to "2026-01-05", newest["start"].asString() to newest["previous"].asString())
        // A day in the middle of the first week resolves to that week's Monday, and next jumps
        // over the empty week.
        val first = json("/api/timeline/week?start=2026-01-07")
        assertEquals(listOf("2026-01-05", "2026-01-19"), listOf(first["start"].asString(), first["next"].asString()))
        assertEquals(2, first["events"].size())

        // The index counts from the newest commit: 2 is the first commit, which only added a.txt,
        // and 0 is the latest, made after b.txt was added.
        assertEquals(listOf("a.txt"), json("/api/timeline/tree?index=2")["files"].items().map { it.asString() })
        assertEquals(listOf("a.txt", "b.txt"), json("/api/timeline/tree?index=0")["files"].items().map { it.asString() })
        // With three commits, index 3 is out of range and answers 404, while an index that is not
        // a number answers 400.
        assertEquals(404, client.get("/api/timeline/tree?index=3").status.value)
        assertEquals(400, client.get("/api/timeline/tree?index=last").status.value)
        assertEquals(400, client.get("/api/timeline/week?start=soon").status.value)
    }

    @Test
    fun `a written week summary is saved and goes out on the live socket`() = testApplication {
        history()
        installRoutes(appServer(dataDir))
        open()
        createClient { install(WebSockets) }.webSocket("/api/timeline/live") {
            // The socket subscribes once it is open; the summary is written after.
            delay(300)
            // write=true saves the summary to a file and returns its path in written; the two
            // commits of the requested week are counted.
            val summary = json("/api/timeline/summary?start=2026-01-05&write=true")
            assertEquals(2, summary["commits"].asInt())
            assertContains(summary["note"].asString(), "stand-in")
            // The saved text counts both commits under their one author.
            assertContains(Files.readString(Path.of(summary["written"].asString())), "2 commits by Ada (2)")
            // The first frame after subscribing announces the write for the week's start.
            val frame = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals("writing" to "2026-01-05", frame["type"].asString() to frame["writing"]["start"].asString())
        }
    }

    @Test
    fun `Docker, Kubernetes and the cloud answer through their stand-ins`() = testApplication {
        installRoutes(appServer(dataDir))
        open()
        val containers = client.get("/api/docker/containers")
        // With no reachable Docker engine, the list answers 503 and gives the reason in the body.
        assertEquals(503, containers.status.value)
        assertContains(containers.bodyAsText(), "Docker engine is not available")
        // Pausing container web is expected to answer 400.
        assertEquals(400, client.post("/api/docker/containers/web/pause").status.value)
        // A log stream that cannot start still sends start, the reason as stderr, and end.
        createClient { install(WebSockets) }.webSocket("/api/docker/logs/stream?id=web") {
            // Exactly three frames are read, and the output frame carries the failure as one
            // stderr event.
            val frames = List(3) { Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes()) }
            assertEquals(listOf("start", "output", "end"), frames.map { it["type"].asString() })
            val line = frames[1]["page"]["events"][0]
            assertEquals("stderr", line["stream"].asString())
            assertContains(line["text"].asString(), "logs of container web")
        }

        val describe = client.post("/api/cloud/kube/describe") { setBody("""{"context":"prod","kind":"pods","name":"web"}""") }
        // No kubeconfig has a context named prod, so describe answers 404 with that reason.
        assertEquals(404, describe.status.value)
        assertContains(describe.bodyAsText(), "No kubeconfig context is named prod")
        createClient { install(WebSockets) }.webSocket("/api/cloud/kube/watch?context=prod&kind=pods") {
            // A watch that cannot start closes with the service's answer, coded 4000 + its status.
            assertEquals(4404, closeReason.await()?.code?.toInt())
        }

        // No cloud connection exists before any sign-in.
        assertEquals(0, json("/api/cloud/connections").size())
        // A provider outside the supported ones is refused with 400, while aws is accepted but
        // cannot be reached, so it answers 503.
        assertEquals(400, client.post("/api/cloud/sign-in") { setBody("""{"provider":"ibm"}""") }.status.value)
        val signIn = client.post("/api/cloud/sign-in") { setBody("""{"provider":"aws","profile":"dev"}""") }
        assertEquals(503, signIn.status.value)
        // An unknown connection id answers 404.
        assertEquals(404, client.post("/api/cloud/connections/check") { setBody("""{"id":"c1"}""") }.status.value)
        // Each provider call is kept as activity.
        assertContains(json("/api/cloud/activity")[0]["outcome"].asString(), "AWS cannot be reached")
    }
}

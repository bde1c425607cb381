/*
 * Drives the investigator routes over a Python file in the opened folder. A case is started for a
 * question and its progress is followed over a websocket. The case is then read, engaged with a
 * lead, given a note, checked against the code, closed with a verdict and deleted. post and get
 * return the status together with the body parsed as JSON, or null when the body is not JSON. A
 * second test covers unknown ids, a root other than the opened folder, and findings that turn
 * stale once the file changes.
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
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class InvestigatorRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * runCatching turns a body that is not JSON into null, so error statuses can be compared
     * without a failed parse.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): Pair<Int, JsonNode?> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    private suspend fun ApplicationTestBuilder.get(path: String): Pair<Int, JsonNode?> =
        client.get(path).let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    private suspend fun ApplicationTestBuilder.openFolder() {
        Files.writeString(folder.resolve("shop.py"), "def validate(card):\n    return card.ok\n\n\ndef charge(card):\n    validate(card)\n    return 1\n")
        assertEquals(200, post("/api/open", mapOf("path" to folder.toString())).first)
    }

    @Test
    fun `a case is started, followed live, engaged, noted, checked, judged and deleted`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        val root = folder.toString()
        var id = ""
        // The socket connects and waits 300 ms before the start request. That request is sent from
        // inside the session, so the case's progress is read on this socket.
        createClient { install(WebSockets) }.webSocket("/api/investigator/live") {
            delay(300)
            id = post("/api/investigator/start", mapOf("root" to root, "question" to "charge"))!!.second!!["id"].asString()
            // Every frame must be a progress frame. Reading stops at the one whose state is done.
            do {
                val frame = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
                assertEquals("progress", frame["type"].asString())
            } while (frame["progress"]["state"].asString() != "done")
        }
        assertEquals(id, get("/api/investigator/list?root=$root").second!!["items"][0]["id"].asString())
        val case = get("/api/investigator/detail?root=$root&id=$id").second!!
        assertEquals("open", case["state"].asString())
        // Findings come from the index: the search hit and the call graph around it.
        val whys = case["findings"].toList().map { it["why"].asString() }
        assertTrue(whys.any { "calls" in it }, whys.toString())
        assertTrue("stand-in" in case["notes"][0]["text"].asString().lowercase())
        // Engaging a lead adds a second note.
        val engaged = post("/api/investigator/engage", mapOf("root" to root, "id" to id, "lead" to "validate")).second!!
        assertEquals(2, engaged["notes"].size())
        // The user's note is the third, at index 2.
        assertEquals("user", post("/api/investigator/note", mapOf("root" to root, "id" to id, "text" to "seen in prod")).second!!["notes"][2]["author"].asString())
        assertTrue(post("/api/investigator/check", mapOf("root" to root, "id" to id)).second!!["findings"].none { it["stale"].asBoolean() })
        assertEquals("closed", post("/api/investigator/verdict", mapOf("root" to root, "id" to id, "verdict" to "card not validated")).second!!["state"].asString())
        // A closed case refuses a new lead with 409.
        assertEquals(409, post("/api/investigator/engage", mapOf("root" to root, "id" to id, "lead" to "x")).first)
        assertEquals(200, post("/api/investigator/delete", mapOf("root" to root, "id" to id)).first)
        assertEquals(404, get("/api/investigator/detail?root=$root&id=$id").first)
    }

    @Test
    fun `unknown cases are 404, findings go stale once their code changed, and only the open folder is investigated`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        val root = folder.toString()
        assertEquals(404, post("/api/investigator/note", mapOf("root" to root, "id" to "nope", "text" to "x")).first)
        // Starting a case for a folder other than the opened one gives 409.
        assertEquals(409, post("/api/investigator/start", mapOf("root" to dataDir.toString(), "question" to "charge")).first)
        val id = post("/api/investigator/start", mapOf("root" to root, "question" to "card.ok")).second!!["id"].asString()
        // The start answers at once, so the case is polled every 50 ms until it is open.
        while (get("/api/investigator/detail?root=$root&id=$id").second!!["state"].asString() != "open") delay(50)
        // The text hit on line 2 (its search excerpt begins on line 1) holds while the file is as it was.
        assertTrue(post("/api/investigator/check", mapOf("root" to root, "id" to id)).second!!["findings"].none { it["stale"].asBoolean() })
        // Replacing the file with blank lines removes the code behind every finding, so each one
        // now reports stale.
        Files.writeString(folder.resolve("shop.py"), "\n\n\n\n\n\n\n")
        val findings = post("/api/investigator/check", mapOf("root" to root, "id" to id)).second!!["findings"]
        assertTrue(findings.size() > 0 && findings.all { it["stale"].asBoolean() })
    }
}

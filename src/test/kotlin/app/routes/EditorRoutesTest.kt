/*
 * Exercises the editor and reveal routes on a temp folder opened through /api/open. A read returns
 * the text with a version string. Saves and deletes send that version back, and a stale one is
 * answered with 409. Each save is stored as an edit that can be listed, fetched with its before
 * text, and undone only once. Save actions need no open folder, and paths that leave the folder
 * are refused with different codes by save and by reveal.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The editor's routes and FileReveal on a folder opened through `/api/open`, as `registerRoutes` joins them. */
class EditorRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    @Test
    fun `read a file, save an edit, list it, undo it and delete the file, outside the folder is refused`() = testApplication {
        installRoutes(appServer(dataDir))
        Files.writeString(folder.resolve("a.txt"), "one\n")
        assertEquals(200, client.postJson("/api/open", mapOf("path" to folder.toString())).status.value)
        // Paths are relative to the opened folder.
        val read = client.get("/api/code/file?path=a.txt").json()
        assertEquals("one\n", read["text"].asString())
        // The version is treated as an opaque string and only passed back.
        val version = read["version"].asString()
        // A save with the current version writes to disk at once. Its answer carries the edit id
        // used below.
        val edit = client.postJson("/api/code/save", mapOf("path" to "a.txt", "text" to "two\n", "version" to version)).json()
        assertEquals("two\n", Files.readString(folder.resolve("a.txt")))
        // A save made from the old version would overwrite "two" unseen.
        assertEquals(409, client.postJson("/api/code/save", mapOf("path" to "a.txt", "text" to "x", "version" to version)).status.value)
        val id = edit["id"].asString()
        // The single save is the only edit listed.
        assertEquals(listOf(id), client.get("/api/code/edits?limit=5").json().toList().map { it["id"].asString() })
        // The stored edit keeps the text from before the save.
        assertEquals("one\n", client.get("/api/code/edit?id=$id").json()["before"].asString())
        assertEquals(200, client.postJson("/api/code/undo", mapOf("id" to id)).status.value)
        assertEquals("one\n", Files.readString(folder.resolve("a.txt")))
        // Undoing the same edit a second time answers 409.
        assertEquals(409, client.postJson("/api/code/undo", mapOf("id" to id)).status.value)
        // The delete sends the version read before the save. It is accepted once undo has put the
        // original text back.
        assertEquals(200, client.postJson("/api/code/delete", mapOf("path" to "a.txt", "version" to version)).status.value)
        assertFalse(Files.exists(folder.resolve("a.txt")))
        // No version is sent: the path alone gets the request refused, with 403 and
        // CODE_WRITE_REFUSED.
        val outside = client.postJson("/api/code/save", mapOf("path" to "../outside.txt", "text" to "x"))
        assertEquals(403, outside.status.value)
        assertEquals("CODE_WRITE_REFUSED", outside.json()["code"].asString())
        // Checks that nothing was written beside the folder.
        assertFalse(Files.exists(folder.resolveSibling("outside.txt")))
    }

    @Test
    fun `save actions trim trailing whitespace and end the text with one line break`() = testApplication {
        installRoutes(appServer(dataDir))
        // Worked case: the two trailing spaces are dropped and the extra blank CRLF line collapses
        // to one final break. The CRLF ending itself is kept.
        val answer = client.postJson("/api/code/save-actions", mapOf("path" to "a.kt", "text" to "val a = 1  \r\n\r\n")).json()
        assertEquals("val a = 1\r\n", answer["text"].asString())
        // The applied actions are reported in this order.
        assertEquals(listOf("trim-trailing-whitespace", "final-newline"), answer["applied"].toList().map { it.asString() })
    }

    @Test
    fun `reveal refuses a path outside the folder and answers 404 for a missing one`() = testApplication {
        installRoutes(appServer(dataDir))
        assertEquals(200, client.postJson("/api/open", mapOf("path" to folder.toString())).status.value)
        // Reveal answers 400 for a path outside the folder, where save answers 403.
        assertEquals(400, client.postJson("/api/files/reveal", mapOf("path" to "../elsewhere")).status.value)
        assertEquals(404, client.postJson("/api/files/reveal", mapOf("path" to "missing.txt")).status.value)
    }
}

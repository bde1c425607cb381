/*
 * Drives the local history, keymap import and React preview routes through an in-process Ktor test
 * application, checking JSON answers and files on disk. Each test starts a server on a fresh
 * temporary data folder, so nothing carries over between tests. The history test opens the project
 * folder first, since every path it reads, saves and reverts is relative to that folder.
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
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Local history, the IDE settings import and the React preview, as `registerRoutes` joins them. */
class CodeHistoryRoutesTest {
    /**
     * A new empty directory per test, used as the server's data folder.
     */
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    // Each edit as [baseStart, baseLines, headStart, headLines].
    private fun JsonNode.edits() = toList().map { e -> e.toList().map { it.asInt() } }

    @Test
    fun `local history - save twice, list versions, diff, revert, clear`() = testApplication {
        installRoutes(appServer(dataDir))
        Files.writeString(folder.resolve("a.kt"), "val a = 1\n")
        client.postJson("/api/open", mapOf("path" to folder.toString()))
        // The version from this read goes to the first save, and each save's answer supplies the
        // version for the next one.
        val start = client.get("/api/code/file?path=a.kt").json()["version"]
        val first = client.postJson("/api/code/save", mapOf("path" to "a.kt", "text" to "val a = 2\n", "version" to start)).json()
        client.postJson("/api/code/save", mapOf("path" to "a.kt", "text" to "val a = 2\nval b = 3\n", "version" to first["version"]))
        // Two saves leave two versions, listed newest first: the assertions below find ids[1] as
        // the newest one's previous version.
        val ids = client.get("/api/code/history?path=a.kt").json()["versions"].toList().map { it["id"].asString() }
        assertEquals(2, ids.size)
        val newest = client.get("/api/code/history/version?id=${ids[0]}").json()
        assertEquals(ids[1], newest["previousVersion"]["id"].asString())
        assertEquals(listOf(listOf(2, 0, 2, 1)), newest["edits"].edits())
        assertEquals(200, client.postJson("/api/code/history/revert", mapOf("id" to ids[1])).status.value)
        assertEquals("val a = 2\n", Files.readString(folder.resolve("a.kt")))
        // Against the file now, the newest version's second line is gone.
        assertEquals(listOf(listOf(2, 1, 2, 0)), client.get("/api/code/history/version?id=${ids[0]}&against=now").json()["edits"].edits())
        // After clearing, the answer's versions field reads as 0 and the file's history list is
        // empty.
        assertEquals(0, client.postJson("/api/code/history/clear", "").json()["versions"].asInt())
        assertEquals(0, client.get("/api/code/history?path=a.kt").json()["versions"].size())
    }

    @Test
    fun `a keymap zip is imported and listed, one without a keymap refused`() = testApplication {
        installRoutes(appServer(dataDir))
        // ${'$'} puts a literal dollar sign into the raw string, so the parent name is kept as
        // written instead of being read as a template.
        val keymap = """<keymap version="1" name="Mine" parent="${'$'}default"><action id="EditorCopy"/></keymap>"""
        client.post("/api/ide/keymaps") { setBody(zipOf("keymaps/Mine.xml" to keymap, "options/ui.xml" to "<application/>")) }
        assertEquals("""[{"name":"Mine","parent":"${'$'}default","actions":1}]""", client.get("/api/ide/keymaps").bodyAsText())
        assertEquals(422, client.post("/api/ide/keymaps") { setBody(zipOf("options/ui.xml" to "<application/>")) }.status.value)
    }

    @Test
    fun `the React preview answers that its compiler is missing`() = testApplication {
        installRoutes(appServer(dataDir))
        client.postJson("/api/open", mapOf("path" to folder.toString()))
        val answer = client.postJson("/api/file-view/react", mapOf("path" to "App.tsx"))
        assertEquals(503 to "The React preview compiler is missing from this build.", answer.status.value to answer.bodyAsText())
    }

    /**
     * The zip is closed by use inside also, before toByteArray runs, so the archive's closing
     * records are in the buffer when the bytes are taken; each putNextEntry also ends the entry
     * before it.
     */
    private fun zipOf(vararg files: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) } }
    }.toByteArray()
}

/*
 * Exercises the file-view routes, each of which turns one config file kind into a structured JSON
 * view. The helpers write the file into the temp folder, read it back and post its path and text,
 * plus any extra fields, to /api/file-view/<kind>. Parse failures answer with the FILE_VIEW code,
 * shown here as a 422. The Swift list works over a folder opened through /api/open, and it can be
 * filtered to one subfolder and to files with previews.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The file views and the Swift list, as registerRoutes serves them. */
class FileViewRoutesTest {
    @TempDir
    lateinit var dir: Path

    /** Writes [name] and posts its text, with [extra] fields, to the [kind] view. */
    private suspend fun HttpClient.send(kind: String, name: String, text: String, vararg extra: Pair<String, Any>) =
        post("/api/file-view/$kind") { setBody(Json.write(mapOf("path" to name, "text" to Files.readString(Files.writeString(dir.resolve(name), text)), *extra))) }

    /**
     * Parses any body, error answers included, so the error test can read the code field.
     */
    private suspend fun HttpClient.view(kind: String, name: String, text: String, vararg extra: Pair<String, Any>) =
        Json.mapper.readTree(send(kind, name, text, *extra).bodyAsText())

    @Test
    fun `each config kind parses a file into its view`() = testApplication {
        installRoutes(appServer(dir))
        // The service is in flow style, and depends_on comes back as dependsOn.
        val web = client.view("compose", "compose.yml", "services:\n  web: {ports: ['80:80'], depends_on: [db]}\n")["services"][0]
        assertEquals("80:80 db", "${web["ports"][0].asString()} ${web["dependsOn"][0].asString()}")
        // The [server] table becomes a nested object holding port.
        assertEquals(8080, client.view("config", "app.toml", "[server]\nport = 8080\n")["tree"]["server"]["port"].asInt())
        assertEquals("jest", client.view("dependencies", "package.json", """{"devDependencies":{"jest":"^29"}}""")["dependencies"][0]["name"].asString())
        assertEquals("build", client.view("dockerfile", "Dockerfile", "FROM gradle AS build\nRUN gradle jar\nFROM jre\n")["stages"][0]["name"].asString())
        // a.md matches both [*] and [*.md]. The later section wins, so indent_size is 2, returned
        // as a string.
        val editor = client.view("editorconfig", ".editorconfig", "[*]\nindent_size=4\n[*.md]\nindent_size=2\n", "file" to "a.md")
        assertEquals("2", editor["applied"]["indent_size"].asString())
        // The $ is escaped so Kotlin keeps $(CC) literal. phony is printed through the node's
        // toString, which gives true.
        val app = client.view("makefile", "Makefile", "CC := gcc\n.PHONY: app\napp: main.o\n\t\$(CC) main.o\n")["targets"][0]
        assertEquals("true main.o", "${app["phony"]} ${app["prerequisites"][0].asString()}")
        val nginx = client.view("nginx", "nginx.conf", "server {\n  location /api { proxy_pass http://app; }\n}\n")
        // directives[0] is the server block, block[0] is its location, and args[0] is the
        // location's path.
        assertEquals("/api", nginx["directives"][0]["block"][0]["args"][0].asString())
        assertEquals("App", client.view("plist", "Info.plist", "<plist><dict><key>Name</key><string>App</string></dict></plist>")["tree"]["Name"].asString())
        val paths = listOf("b/x", "a/b.log", "keep.log")
        // Worked case: b/ ignores b/x, *.log ignores a/b.log, and !keep.log brings keep.log back,
        // so it is false. ignored is keyed by path.
        val ignored = client.view("gitignore", ".gitignore", "b/\n*.log\n!keep.log\n", "paths" to paths)["ignored"]
        assertEquals("true true false", paths.joinToString(" ") { ignored[it].asString() })
    }

    @Test
    fun `an unreadable file answers the file-view error`() = testApplication {
        installRoutes(appServer(dir))
        // The unclosed flow sequence cannot be parsed, and the answer carries the FILE_VIEW code.
        assertEquals("FILE_VIEW", client.view("compose", "compose.yml", "services: [web\n")["code"].asString())
        // An unclosed brace is answered with 422.
        assertEquals(422, client.send("nginx", "nginx.conf", "server { listen 80;\n").status.value)
    }

    @Test
    fun `the Swift list marks files with SwiftUI previews`() = testApplication {
        // Server data goes in .data inside the opened folder. The list still holds only the two
        // Swift files.
        installRoutes(appServer(dir.resolve(".data")))
        Files.createDirectories(dir.resolve("Views"))
        Files.writeString(dir.resolve("Views/Home.swift"), "#Preview { Home() }\n")
        Files.writeString(dir.resolve("Model.swift"), "struct Model {}\n")
        client.post("/api/open") { setBody(Json.write(mapOf("path" to dir.toString()))) }
        suspend fun list(query: String) = Json.mapper.readTree(client.get("/api/file-view/swift$query").bodyAsText()).toList().map { it["path"].asString() }
        // Without a query, both Swift files are listed by path.
        assertEquals(listOf("Model.swift", "Views/Home.swift"), list(""))
        // The path filter keeps Views, and previewsOnly keeps only the file that has a #Preview.
        assertEquals(listOf("Views/Home.swift"), list("?path=Views&previewsOnly=true"))
    }
}

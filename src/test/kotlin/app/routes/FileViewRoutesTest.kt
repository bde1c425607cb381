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
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The config-file views and the Swift list, as the running server registers them. */
class FileViewRoutesTest {
    @TempDir
    lateinit var dir: Path

    /** Writes [name] and posts it to the [kind] view; [extra] adds request fields. */
    private suspend fun HttpClient.send(kind: String, name: String, text: String, extra: Map<String, Any> = emptyMap()): HttpResponse {
        Files.writeString(dir.resolve(name), text)
        val body = mapOf("path" to name, "text" to Files.readString(dir.resolve(name))) + extra
        return post("/api/file-view/$kind") { setBody(Json.write(body)) }
    }

    private suspend fun HttpClient.view(kind: String, name: String, text: String, extra: Map<String, Any> = emptyMap()): JsonNode =
        Json.mapper.readTree(send(kind, name, text, extra).bodyAsText())

    @Test
    fun `each config kind parses a file into its view`() = testApplication {
        installRoutes(appServer(dir))
        val compose = client.view("compose", "compose.yml", "services:\n  web:\n    image: nginx\n    ports: ['80:80']\n    depends_on: [db]\n    environment: {MODE: prod}\n  db:\n    build: ./db\n")
        assertEquals("[80:80] [db] prod ./db", compose["services"].let { "${it[0]["ports"]} ${it[0]["dependsOn"]} ${it[0]["environment"]["MODE"].asString()} ${it[1]["build"].asString()}" }.replace("\"", ""))
        assertEquals(8080, client.view("config", "app.toml", "[server]\nport = 8080\n")["tree"]["server"]["port"].asInt())
        assertEquals("devDependencies", client.view("dependencies", "package.json", """{"devDependencies":{"jest":"^29"}}""")["dependencies"][0]["scope"].asString())
        val docker = client.view("dockerfile", "Dockerfile", "FROM gradle AS build\nRUN gradle \\\n  jar\nFROM eclipse-temurin\nCOPY --from=build /a /b\n")["stages"]
        assertEquals("build gradle jar 1", "${docker[0]["name"].asString()} ${docker[0]["instructions"][0]["args"].asString()} ${docker[1]["instructions"].size()}".replace(Regex("\\s+"), " "))
        val editor = client.view("editorconfig", ".editorconfig", "root = true\n[*]\nindent_size = 4\n[*.md]\nindent_size = 2\n", mapOf("file" to "docs/a.md"))
        assertEquals("2", editor["applied"]["indent_size"].asString())
        val make = client.view("makefile", "Makefile", "CC := gcc\n.PHONY: all\nall: app\napp: main.o\n\t\$(CC) -o app main.o\n")
        assertEquals("gcc true [main.o]", "${make["variables"]["CC"].asString()} ${make["targets"][0]["phony"]} ${make["targets"][1]["prerequisites"]}".replace("\"", ""))
        val nginx = client.view("nginx", "nginx.conf", "server {\n  listen 80;\n  location /api { proxy_pass http://app; }\n}\n")
        assertEquals("/api", nginx["directives"][0]["block"][1]["args"][0].asString())
        val plist = "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>CFBundleName</key><string>App</string></dict></plist>"
        assertEquals("App", client.view("plist", "Info.plist", plist)["tree"]["CFBundleName"].asString())
        val ignored = client.view("gitignore", ".gitignore", "build/\n*.log\n!keep.log\n", mapOf("paths" to listOf("build/x.kt", "a/b.log", "keep.log", "src/a.kt")))["ignored"]
        assertEquals("true true false false", listOf("build/x.kt", "a/b.log", "keep.log", "src/a.kt").joinToString(" ") { ignored[it].asString() })
    }

    @Test
    fun `an unreadable file answers the file-view error`() = testApplication {
        installRoutes(appServer(dir))
        val broken = client.send("compose", "compose.yml", "services: [web\n")
        assertEquals("422 FILE_VIEW", "${broken.status.value} ${Json.mapper.readTree(broken.bodyAsText())["code"].asString()}")
        assertEquals(422, client.send("nginx", "nginx.conf", "server { listen 80;\n").status.value)
        assertEquals(422, client.send("makefile", "Makefile", "\techo no target\n").status.value)
    }

    @Test
    fun `the Swift list marks files with SwiftUI previews`() = testApplication {
        installRoutes(appServer(dir.resolve("data")))
        Files.createDirectories(dir.resolve("app/Views"))
        Files.writeString(dir.resolve("app/Views/Home.swift"), "import SwiftUI\n#Preview { Text(\"hi\") }\n")
        Files.writeString(dir.resolve("app/Model.swift"), "struct Model {}\n")
        client.post("/api/open") { setBody(Json.write(mapOf("path" to dir.resolve("app").toString()))) }
        assertEquals(2, Json.mapper.readTree(client.get("/api/file-view/swift").bodyAsText()).size())
        val previews = Json.mapper.readTree(client.get("/api/file-view/swift?path=Views&previewsOnly=true").bodyAsText())
        assertEquals("Views/Home.swift", previews.single()["path"].asString())
    }
}

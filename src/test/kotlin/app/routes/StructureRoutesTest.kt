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
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Projects and dependency graphs from the build files of a folder opened through /api/open. */
class StructureRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.open(vararg files: Pair<String, String>) {
        files.forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        post("/api/open", mapOf("path" to folder.toString()))
    }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }

    private fun JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }

    private fun pom(artifact: String, body: String = "") = "<project><groupId>d</groupId><artifactId>$artifact</artifactId>$body</project>"

    @Test
    fun `Maven modules, their dependency graphs, servers off the PATH, and an ignored folder leaving the structure and the tree`() = testApplication {
        installRoutes(appServer(dataDir))
        open(
            "pom.xml" to pom("parent"), "core/pom.xml" to pom("core"), "core/Core.java" to "class Core {}", "app/App.kt" to "fun main() {}",
            "app/pom.xml" to pom("app", "<dependencies><dependency><groupId>\${project.groupId}</groupId><artifactId>core</artifactId></dependency>" +
                "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><scope>test</scope></dependency></dependencies>"),
        )
        val projects = get("/api/structure")["projects"]
        assertEquals(listOf(".", "app", "core"), projects.texts("id"))
        assertEquals(listOf("compile", "test"), projects[1]["graphs"].texts())
        assertEquals(listOf("unavailable"), projects[1]["servers"].texts("state"))
        val server = mapOf("project" to "app", "language" to "kotlin", "on" to true)
        assertEquals(listOf(409, 503), listOf("server", "install").map { post("/api/structure/$it", server).status.value })
        assertEquals(listOf("core"), get("/api/structure/dependencies?project=app&graph=compile")["edges"].texts("to"))

        val ignored = Json.mapper.readTree(post("/api/structure/ignore", mapOf("dir" to "/core/", "ignored" to true)).bodyAsText())
        assertEquals(listOf(".", "app"), ignored["projects"].texts("id"))
        assertEquals(listOf("core"), ignored["ignored"].texts())
        assertEquals(listOf("app/App.kt", "app/pom.xml", "pom.xml"), get("/api/structure/tree?project=.")["files"].texts())
        createClient { install(WebSockets) }.webSocket("/api/structure/watch") {
            val frame = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals(listOf(".", "app"), frame["structure"]["projects"].texts("id"))
        }
    }

    @Test
    fun `the build graph of a Gradle build links project dependencies and lists external ones`() = testApplication {
        installRoutes(appServer(dataDir))
        assertEquals(409, client.get("/api/build-graph").status.value)
        open(
            "settings.gradle.kts" to "rootProject.name = \"shop\"\ninclude(\":lib\", \":app\")\n",
            "lib/build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n",
            "app/build.gradle" to "dependencies {\n    implementation project(':lib')\n    testImplementation 'org.junit:junit:4.13'\n}\n",
        )
        val graph = get("/api/build-graph")
        assertEquals(listOf("shop", "app", "lib", "org.junit:junit"), graph["nodes"].texts("name"))
        assertEquals(listOf("lib implementation", "org.junit:junit testImplementation"), graph["edges"].toList().map { "${it["to"].asString()} ${it["scope"].asString()}" })
    }
}

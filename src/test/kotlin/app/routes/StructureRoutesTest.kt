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

/** Projects and dependency graphs read from the build files of a folder opened through `/api/open`. */
class StructureRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private fun write(vararg files: Pair<String, String>) = files.forEach { (path, text) ->
        Files.createDirectories(folder.resolve(path).parent)
        Files.writeString(folder.resolve(path), text)
    }

    private fun pom(artifact: String, body: String) =
        "<project><groupId>demo</groupId><artifactId>$artifact</artifactId><version>1</version>$body</project>"

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }

    private suspend fun ApplicationTestBuilder.open() = assertEquals(200, post("/api/open", mapOf("path" to folder.toString())).status.value)

    private fun JsonNode.ids(field: String = "id") = toList().map { it[field].asString() }

    private fun JsonNode.strings() = toList().map { it.asString() }

    @Test
    fun `Maven modules, their dependency graphs, and an ignored folder leaves the structure and the tree`() = testApplication {
        installRoutes(appServer(dataDir))
        write(
            "pom.xml" to pom("parent", "<modules><module>core</module><module>app</module></modules>"),
            "core/pom.xml" to pom("core", ""),
            "core/src/Core.java" to "class Core {}",
            "app/pom.xml" to pom("app", "<dependencies><dependency><groupId>demo</groupId><artifactId>core</artifactId><version>\${project.version}</version></dependency>" +
                "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><version>4.13</version><scope>test</scope></dependency></dependencies>"),
            "app/src/App.kt" to "fun main() {}",
        )
        open()
        val projects = get("/api/structure")["projects"]
        assertEquals(listOf(".", "app", "core"), projects.ids())
        assertEquals(listOf("compile", "test"), projects[1]["graphs"].strings())
        assertEquals("kotlin unavailable", projects[1]["servers"].joinToString { it["language"].asString() + " " + it["state"].asString() })
        assertEquals("app>core", get("/api/structure/dependencies?project=app&graph=compile")["edges"].joinToString { it["from"].asString() + ">" + it["to"].asString() })
        assertEquals(listOf(".", "app", "core", "junit:junit"), get("/api/structure/dependencies?project=.&graph=all")["nodes"].ids())

        val ignored = Json.mapper.readTree(post("/api/structure/ignore", mapOf("dir" to "/core/", "ignored" to true)).bodyAsText())
        assertEquals(listOf(".", "app"), ignored["projects"].ids())
        assertEquals(listOf("core"), ignored["ignored"].strings())
        assertEquals(listOf("app/pom.xml", "app/src/App.kt", "pom.xml"), get("/api/structure/tree?project=.")["files"].strings())
        assertEquals(404, client.get("/api/structure/tree?project=core").status.value)

        val socket = createClient { install(WebSockets) }
        socket.webSocket("/api/structure/watch") {
            val frame = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals(listOf(".", "app"), frame["structure"]["projects"].ids())
        }
    }

    @Test
    fun `the build graph of a Gradle build links project dependencies and lists external ones`() = testApplication {
        installRoutes(appServer(dataDir))
        assertEquals(409, client.get("/api/build-graph").status.value)
        write(
            "settings.gradle.kts" to "rootProject.name = \"shop\"\ninclude(\":lib\", \":app\")\n",
            "lib/build.gradle.kts" to "plugins { kotlin(\"jvm\") }\n",
            "app/build.gradle" to "dependencies {\n    implementation project(':lib')\n    testImplementation 'org.junit:junit:4.13'\n}\n",
        )
        open()
        val graph = get("/api/build-graph")
        assertEquals(listOf("shop", "app", "lib", "org.junit:junit"), graph["nodes"].ids("name"))
        assertEquals(listOf("app lib implementation", "app org.junit:junit testImplementation"), graph["edges"].toList().map { "${it["from"].asString()} ${it["to"].asString()} ${it["scope"].asString()}" })
    }

    @Test
    fun `a server missing from the PATH cannot start, and installing it needs a download that is refused`() = testApplication {
        installRoutes(appServer(dataDir))
        write("package.json" to """{"name": "web"}""", "app.js" to "start()")
        open()
        assertEquals(409, post("/api/structure/server", mapOf("project" to ".", "language" to "javascript", "on" to true)).status.value)
        assertEquals(503, post("/api/structure/install", mapOf("project" to ".", "language" to "javascript")).status.value)
    }
}

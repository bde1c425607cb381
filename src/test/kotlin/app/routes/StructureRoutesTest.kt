/*
 * Builds small Maven and Gradle folders, opens them through /api/open, and queries the structure,
 * dependency, tree and build-graph routes, as well as the structure watch socket. open installs
 * the routes, writes each file with its parent directories, and opens the folder without checking
 * the result. The Maven test changes state partway through: once core is ignored, the tree and the
 * watch socket leave it out. The pom helper gives every module the same groupId, so
 * ${project.groupId} resolves to a sibling module.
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
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** The build files of a folder opened through /api/open. */
class StructureRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.open(vararg files: Pair<String, String>) {
        installRoutes(appServer(dataDir))
        files.forEach { (path, text) -> Files.createDirectories(folder.resolve(path).parent); Files.writeString(folder.resolve(path), text) }
        post("/api/open", mapOf("path" to folder.toString()))
    }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any) = client.post(path) { setBody(Json.write(body)) }

    /**
     * With no field given, each element is read as a string itself.
     */
    private fun JsonNode.texts(field: String? = null) = toList().map { (if (field == null) it else it[field]).asString() }

    private fun pom(artifact: String, body: String = "") = "<project><groupId>d</groupId><artifactId>$artifact</artifactId>$body</project>"

    @Test
    fun `Maven modules, graphs, servers off the PATH, and an ignored folder leaves structure and tree`() = testApplication {
        // app depends on core through ${project.groupId}, plus an external junit dependency with
        // test scope; App.kt only places a source file in app.
        open(
            "pom.xml" to pom("parent"), "core/pom.xml" to pom("core"), "app/App.kt" to "",
            "app/pom.xml" to pom("app", "<dependencies><dependency><groupId>\${project.groupId}</groupId><artifactId>core</artifactId></dependency>" +
                "<dependency><groupId>junit</groupId><artifactId>junit</artifactId><scope>test</scope></dependency></dependencies>"),
        )
        val projects = get("/api/structure")["projects"]
        // The root project appears as "." and the projects are listed in path order.
        assertEquals(listOf(".", "app", "core"), projects.texts("id"))
        // No language server is available, so app's only server is reported as unavailable.
        assertEquals(listOf("unavailable"), projects[1]["servers"].texts("state"))
        val server = mapOf("project" to "app", "language" to "kotlin", "on" to true)
        // Turning the server on returns 409 and installing it returns 503, because no server is
        // available.
        assertEquals(listOf(409, 503), listOf("server", "install").map { post("/api/structure/$it", server).status.value })
        // The compile graph leaves out the test-scoped junit, which leaves only core.
        assertEquals(listOf("core"), get("/api/structure/dependencies?project=app&graph=compile")["edges"].texts("to"))

        // The directory is given with leading and trailing slashes; after this, core disappears
        // from the tree and the projects, and is listed as ignored.
        post("/api/structure/ignore", mapOf("dir" to "/core/", "ignored" to true))
        assertEquals(listOf("app/App.kt", "app/pom.xml", "pom.xml"), get("/api/structure/tree?project=.")["files"].texts())
        // The first frame on the watch socket carries the current structure, which already
        // reflects the ignore.
        createClient { install(WebSockets) }.webSocket("/api/structure/watch") {
            val structure = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())["structure"]
            assertEquals(listOf(".", "app"), structure["projects"].texts("id"))
            assertEquals(listOf("core"), structure["ignored"].texts())
        }
    }

    @Test
    fun `the Gradle build graph links project dependencies and lists external ones`() = testApplication {
        open(
            "settings.gradle.kts" to "rootProject.name = \"shop\"",
            "lib/build.gradle.kts" to "",
            "app/build.gradle" to "dependencies {\n  implementation project(':lib')\n  testImplementation 'org.junit:junit:4.13'\n}",
        )
        val graph = get("/api/build-graph")
        // The root takes its name from settings.gradle.kts, followed by the projects and then the
        // external coordinates.
        assertEquals(listOf("shop", "app", "lib", "org.junit:junit"), graph["nodes"].texts("name"))
        // Edges keep their declaration order: the project(':lib') link first, then junit with its
        // version removed.
        assertEquals(listOf("lib", "org.junit:junit"), graph["edges"].texts("to"))
        assertEquals(listOf("implementation", "testImplementation"), graph["edges"].texts("scope"))
    }
}

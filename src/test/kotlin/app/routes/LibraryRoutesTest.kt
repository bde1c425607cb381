/*
 * Builds a folder with a pom.xml, a requirements.txt, and a package.json whose dependency is
 * unpacked by hand into node_modules, then checks what the library routes report. openProject
 * writes the files, posts the folder to /api/open and polls until the index is ready. getJson and
 * postJson parse each answer as a Jackson tree, and named picks an array element by its name
 * field. The test follows a declared library to its jar, outlines a class inside it through a lib:
 * path, and then asks for updates and advisories.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Libraries declared by a pom.xml (a jar this build itself fills ~/.m2 with) and a package.json with its node_modules. */
class LibraryRoutesTest {
    @TempDir
    lateinit var dataDir: Path

    @TempDir
    lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.getJson(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    private suspend fun ApplicationTestBuilder.postJson(path: String, body: Any = emptyMap<String, Any>()): JsonNode =
        Json.mapper.readTree(client.post(path) { setBody(Json.write(body)) }.bodyAsText())

    private suspend fun ApplicationTestBuilder.openProject() {
        SampleProject.writeTo(folder)
        // package.json goes into web/ without that directory being created here, so this depends
        // on writeTo having made it; Files.writeString throws if the parent is missing.
        Files.writeString(folder.resolve("pom.xml"), """<project><groupId>demo</groupId><artifactId>demo</artifactId><dependencies>
            <dependency><groupId>tools.jackson.core</groupId><artifactId>jackson-databind</artifactId><version>3.3.0</version></dependency>
            </dependencies></project>""")
        Files.writeString(folder.resolve("requirements.txt"), "flask==3.0\n")
        Files.writeString(folder.resolve("web/package.json"), """{"name": "web", "dependencies": {"tiny-pad": "^1.0.0"}}""")
        // The installed copy reports version 1.2.0, and the advisory list below must show that
        // version in place of the declared range ^1.0.0.
        val pad = Files.createDirectories(folder.resolve("web/node_modules/tiny-pad"))
        Files.writeString(pad.resolve("package.json"), """{"name": "tiny-pad", "version": "1.2.0"}""")
        Files.writeString(pad.resolve("index.js"), "function pad(text, width) {\n  return text.padStart(width);\n}\n")
        postJson("/api/open", mapOf("path" to folder.toString()))
        // Polls up to 50 times, 100 ms apart, which is about five seconds. return leaves
        // openProject as soon as the state is ready, and falling out of repeat raises the error.
        repeat(50) { if (getJson("/api/status")["state"].asString() == "ready") return; delay(100) }
        error("the index never got ready")
    }

    /**
     * If no element has the name, first throws NoSuchElementException, so the test fails at the
     * lookup itself.
     */
    private fun JsonNode.named(name: String): JsonNode = first { it["name"].asString() == name }

    @Test
    fun `list the build file's libraries, outline one's class, check updates and advisories`() = testApplication {
        installRoutes(appServer(dataDir))
        openProject()
        val jackson = getJson("/api/libraries").named("tools.jackson.core:jackson-databind")
        assertTrue(jackson["location"].asString().endsWith(".jar"))
        // The requirements.txt beside the pom.xml is read too.
        assertEquals("==3.0", getJson("/api/libraries/find?ecosystem=python&name=flask")["declaredVersion"].asString())
        // A lib: path names a file inside the library by its id, with !/ separating the class's
        // path within the jar. It is URL-encoded because it holds :, ! and /.
        val file = "lib:${jackson["id"].asString()}!/tools/jackson/databind/ObjectMapper.class"
        val readTree = getJson("/api/outline?file=${file.encodeURLParameter()}").named("readTree")
        assertTrue(readTree["callable"].asBoolean() && readTree["startLine"].asInt() > 0)

        val library = mapOf("ecosystem" to "maven", "name" to "tools.jackson.core:jackson-databind", "version" to "3.3.0")
        val updates = postJson("/api/library-updates/check", mapOf("libraries" to listOf(library)))
        // Only a non-empty latest version is required, not a particular one, and the notice must
        // mention registries.
        assertTrue(updates["updates"][0]["latest"].asString().isNotEmpty() && "registries" in updates["notice"].asString())
        val advisories = postJson("/api/dependency-advisories/project")
        // The answer says checked false but still lists the project's dependencies, including
        // tiny-pad at the installed 1.2.0.
        assertEquals(false, advisories["checked"].asBoolean())
        assertTrue(advisories["dependencies"].any { it["name"].asString() == "tiny-pad" && it["version"].asString() == "1.2.0" })
    }
}

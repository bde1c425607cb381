package app.routes

import com.altatix.client.Json
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class ApiDocSecretRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): HttpResponse = client.post(path) { setBody(Json.write(body)) }

    private fun write(path: String, text: String) {
        Files.createDirectories(folder.resolve(path).parent)
        Files.writeString(folder.resolve(path), text)
    }

    private fun git(vararg args: String) {
        val process = ProcessBuilder(listOf("git", "-C", folder.toString(), "-c", "user.name=t", "-c", "user.email=t@t") + args).redirectErrorStream(true).start()
        process.inputStream.readAllBytes()
        assertEquals(0, process.waitFor())
    }

    private suspend fun ApplicationTestBuilder.openFolder() = assertEquals(200, post("/api/open", mapOf("path" to folder.toString())).status.value)

    @Test
    fun `the API document of the folder's routes, its files, pages, contract, descriptions, exports and imported specs`() {
        write("server.js", "const app = require('express')()\napp.get('/api/users/:id', (req, res) => res.json({}))\napp.post('/api/users', (req, res) => res.json({}))\n")
        write("public/index.html", "<html><body>Users</body></html>\n")
        git("init", "-q")
        git("add", "-A")
        git("commit", "-qm", "first")
        Files.writeString(folder.resolve("server.js"), "app.delete('/api/users/:id', (req, res) => res.end())\n", java.nio.file.StandardOpenOption.APPEND)
        testApplication {
            installRoutes(appServer(dataDir))
            openFolder()
            val document = post("/api/apidoc/generate", mapOf("source" to "code")).json()
            assertEquals("server.js:2", document["paths"]["/api/users/{id}"]["get"]["x-source"].asText())
            val routes = client.get("/api/apidoc/routes?file=server.js").json()["routes"]
            assertEquals(listOf("GET /api/users/{id} 2", "POST /api/users 3", "DELETE /api/users/{id} 4"), routes.toList().map { "${it["method"].asText()} ${it["path"].asText()} ${it["line"].asInt()}" })
            assertEquals(3, client.get("/api/apidoc/endpoints").json()["endpoints"].size())
            assertEquals("/", client.get("/api/apidoc/pages").json()["pages"][0]["path"].asText())
            val contract = client.get("/api/apidoc/contract?base=HEAD").json()
            assertEquals("DELETE /api/users/{id}", contract["added"].single()["operation"].asText())
            assertEquals(2, contract["unchanged"].asInt())
            val described = post("/api/apidoc/description", mapOf("method" to "post", "path" to "/api/users")).json()
            assertTrue(described["declaration"].asText().startsWith("app.post('/api/users'"))
            assertTrue(described["note"].asText().isNotBlank())
            val yaml = post("/api/apidoc/export?format=yaml", mapOf("source" to "code"))
            assertEquals("attachment; filename=\"openapi.yaml\"", yaml.headers[HttpHeaders.ContentDisposition])
            assertTrue(yaml.bodyAsText().contains("/api/users/{id}:"))
            val spec = "openapi: 3.0.3\ninfo: {title: Pets, version: '1'}\npaths:\n  /pets:\n    get:\n      responses: {'200': {description: ok}}\n"
            assertEquals(1, post("/api/apidoc/import", mapOf("name" to "pets", "text" to spec)).json()["operations"].asInt())
            assertTrue(client.get("/api/apidoc/specs").json()["specs"].any { it["source"].asText() == "pets" && it["kind"].asText() == "imported" })
            assertTrue(post("/api/apidoc/generate", mapOf("source" to "pets")).json()["paths"].has("/pets"))
        }
    }

    @Test
    fun `an unknown route file is 404 and a text that is no spec is not imported`() = testApplication {
        write("server.js", "app.get('/a', f)\n")
        installRoutes(appServer(dataDir))
        openFolder()
        assertEquals(404, client.get("/api/apidoc/routes?file=missing.js").status.value)
        assertEquals(422, post("/api/apidoc/import", mapOf("name" to "junk", "text" to "just words")).status.value)
    }

    @Test
    fun `the scan stream finds a planted key, lists it masked outside ignored files, and reveals it`() = testApplication {
        val key = "AKIAQ7ZK3LMN4PRS2TUV"
        val token = "q8Zr3Lk9Vw2Xp7Tn5Bm4"
        write("config/settings.py", "AWS_KEY = \"$key\"\nAPI_TOKEN = '$token'\nDB_PASSWORD = '\${DB_PASSWORD_FROM_ENV}'\nname = 'q8Zr3Lk9Vw2Xp7Tn5Bm4x'\n")
        write(".git/config", "key = $key\n")
        write("node_modules/lib/index.js", "const k = '$key'\n")
        Files.write(folder.resolve("blob.bin"), byteArrayOf(0, 1, 2) + key.toByteArray())
        installRoutes(appServer(dataDir))
        openFolder()
        val stream = client.post("/api/secrets/scan").bodyAsText()
        assertTrue(stream.contains("event: step") && stream.contains("config/settings.py: AWS access key on line 1"), stream)
        val done = Json.mapper.readTree(stream.substringAfter("event: done\ndata: ").substringBefore("\n"))["result"]["secrets"]
        assertEquals(listOf("config/settings.py:1", "config/settings.py:2"), done.toList().map { "${it["file"].asText()}:${it["line"].asInt()}" })
        val listed = client.get("/api/secrets?query=aws").json()
        assertEquals("AKIA" + "*".repeat(14) + "UV", listed.single()["masked"].asText())
        assertFalse(client.get("/api/secrets").bodyAsText().contains(token))
        val revealed = post("/api/secrets/reveal", mapOf("id" to listed.single()["id"].asText())).json()
        assertEquals(key, revealed["value"].asText())
        assertEquals(404, post("/api/secrets/reveal", mapOf("id" to "nope")).status.value)
    }
}

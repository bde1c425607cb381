/*
 * Talks JSON-RPC 2.0 to the MCP endpoint over plain POSTs, carrying the session id header that
 * initialize returns. The first test opens a folder with a one-function module and its pytest
 * test. It then initializes, lists tools and prompts, calls two tools, and ends the session with
 * DELETE. The second test checks the errors for a request with no session, an unknown method and
 * an unknown tool.
 */
package app.routes

import com.altatix.client.Json
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertContains
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** MCP over /api/mcp as `registerRoutes` joins it, on a folder with a small pytest project. */
class McpRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * Every call uses request id 1. A null session sends no Mcp-Session-Id header, which is what
     * initialize needs.
     */
    private suspend fun HttpClient.rpc(method: String, session: String?, params: Any = emptyMap<String, Any>()): HttpResponse =
        post("/api/mcp") {
            session?.let { header("Mcp-Session-Id", it) }
            setBody(Json.write(mapOf("jsonrpc" to "2.0", "id" to 1, "method" to method, "params" to params)))
        }

    @Test
    fun `initialize, tools and prompts, fb_bootstrap and fb_plan, GET 405, DELETE ends the session`() = testApplication {
        Files.writeString(folder.resolve("calc.py"), "def add(a, b): return a + b\n")
        Files.writeString(folder.resolve("test_calc.py"), "from calc import add\n\ndef test_add():\n    assert add(2, 2) == 4\n")
        installRoutes(appServer(dataDir))
        client.post("/api/open") { setBody(Json.write(mapOf("path" to folder.toString()))) }
        // The session id comes back as a response header, not in the JSON body, and the
        // instructions must name the opened folder.
        val init = client.rpc("initialize", null, mapOf("protocolVersion" to "2025-06-18"))
        val session = init.headers["Mcp-Session-Id"]!!
        assertContains(init.json()["result"]["instructions"].asString(), folder.toString())
        val tools = client.rpc("tools/list", session).json()["result"]["tools"].toList().map { it["name"].asString() }
        // The counts are fixed at 14 tools and 5 prompts, so adding or removing one breaks these
        // asserts.
        assertEquals(14, tools.size)
        assertEquals(5, client.rpc("prompts/list", session).json()["result"]["prompts"].size())
        val boot = client.rpc("tools/call", session, mapOf("name" to "fb_bootstrap", "arguments" to emptyMap<String, Any>())).json()["result"]
        // isError false shows the tool ran; on failure, boot is printed as the message.
        assertEquals(false, boot["isError"].asBoolean(), boot.toString())
        assertContains(boot["content"][0]["text"].asString(), "\"knowledge\"")
        // A plan check gives an id, the change, a test level, a reason and the test file that
        // covers it.
        val check = mapOf("id" to "1", "change" to "add sums", "level" to "UNIT", "why" to "pure function", "test" to "test_calc.py")
        val plan = client.rpc("tools/call", session, mapOf("name" to "fb_plan", "arguments" to mapOf("checks" to listOf(check)))).json()["result"]
        assertContains(plan["content"][0]["text"].asString(), "add sums", message = plan.toString())
        // A GET on the endpoint is refused with 405.
        assertEquals(405, client.get("/api/mcp").status.value)
        // DELETE ends the session with 204, and the same id then answers 404.
        assertEquals(204, client.delete("/api/mcp") { header("Mcp-Session-Id", session) }.status.value)
        assertEquals(404, client.rpc("tools/list", session).status.value)
    }

    @Test
    fun `errors - missing session, unknown method, unknown tool`() = testApplication {
        installRoutes(appServer(dataDir))
        // tools/list without a session header gets 400.
        assertEquals(400, client.rpc("tools/list", null).status.value)
        val session = client.rpc("initialize", null).headers["Mcp-Session-Id"]!!
        // -32601 is JSON-RPC's method-not-found code. -32602 is invalid params, which is what an
        // unknown tool name produces.
        assertEquals(-32601, client.rpc("nope/nothing", session).json()["error"]["code"].asInt())
        assertEquals(-32602, client.rpc("tools/call", session, mapOf("name" to "fb_nothing")).json()["error"]["code"].asInt())
    }
}

package app.routes

import com.altatix.client.Json
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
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

class AnalyticsRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    private suspend fun ApplicationTestBuilder.call(method: String, path: String, body: Any? = null): Pair<Int, JsonNode?> {
        val response = when (method) {
            "GET" -> client.get(path)
            "DELETE" -> client.delete(path)
            "PUT" -> client.put(path) { setBody(Json.write(body)) }
            else -> client.post(path) { setBody(Json.write(body)) }
        }
        return response.status.value to runCatching { Json.mapper.readTree(response.bodyAsText()) }.getOrNull()
    }

    private suspend fun ApplicationTestBuilder.openFolder() {
        Files.writeString(folder.resolve("q.sql"), "select 1\n")
        assertEquals(200, call("POST", "/api/open", mapOf("path" to folder.toString())).first)
    }

    @Test
    fun `a question, its result and a dashboard card are stored and deleted`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        val question = call("POST", "/api/analytics/questions", mapOf("title" to "Orders", "sql" to "select count(*) n from orders", "connectionName" to "shop")).second!!
        val id = question["id"].asString()
        assertEquals(true, call("PUT", "/api/analytics/questions/$id/result", mapOf("columns" to listOf("n"), "rows" to listOf(listOf(42)))).second!!["kept"].asBoolean())
        assertEquals(42, call("GET", "/api/analytics/results").second!![0]["rows"][0][0].asInt())
        val board = call("POST", "/api/analytics/dashboards", mapOf("title" to "Sales")).second!!["id"].asString()
        val card = call("POST", "/api/analytics/dashboards/$board/cards", mapOf("title" to "Orders", "questionId" to id, "chart" to mapOf("kind" to "number"))).second!!["cards"][0]
        assertEquals(id, card["questionId"].asString())
        val cardId = card["id"].asString()
        assertEquals("big", call("PUT", "/api/analytics/dashboards/$board/cards/$cardId", mapOf("title" to "big")).second!!["cards"][0]["title"].asString())
        assertEquals(0, call("DELETE", "/api/analytics/dashboards/$board/cards/$cardId").second!!["cards"].size())
        assertEquals(200, call("DELETE", "/api/analytics/dashboards/$board").first)
        assertEquals(200, call("DELETE", "/api/analytics/questions/$id").first)
        assertEquals(0, call("GET", "/api/analytics/results").second!!.size())
        assertEquals(0, call("GET", "/api/analytics/dashboards").second!!.size())
    }

    @Test
    fun `the store round-trips across a restart and refuses what is missing`() {
        var id = ""
        testApplication {
            installRoutes(appServer(dataDir))
            id = call("POST", "/api/analytics/questions", mapOf("title" to "Users", "sql" to "select * from users", "chart" to mapOf("kind" to "bar", "x" to "day"))).second!!["id"].asString()
            call("PUT", "/api/analytics/questions/$id", mapOf("title" to "All users", "sql" to "select * from users"))
        }
        testApplication {
            installRoutes(appServer(dataDir))
            val again = call("GET", "/api/analytics/questions/$id").second!!
            assertEquals("All users", again["title"].asString())
            assertEquals(400, call("POST", "/api/analytics/questions", mapOf("title" to "no sql")).first)
            assertEquals(404, call("PUT", "/api/analytics/questions/nope/result", mapOf("rows" to emptyList<Any>())).first)
            assertEquals(404, call("GET", "/api/analytics/dashboards/..%2Fquestions%2F$id").first)
        }
    }

    @Test
    fun `cloud boards answer through their stand-in`() = testApplication {
        installRoutes(appServer(dataDir))
        val ws = createClient { install(WebSockets) }
        assertEquals(0, call("GET", "/api/cloud/boards").second!!.size())
        assertEquals(503, call("POST", "/api/cloud/boards", mapOf("title" to "Lambda")).first)
        ws.webSocket("/api/cloud/boards/b1/live") {
            val frame = Json.mapper.readTree((incoming.receive() as Frame.Binary).readBytes())
            assertEquals("gone", frame["type"].asString())
        }
    }
}

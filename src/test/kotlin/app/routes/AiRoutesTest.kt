/*
 * Tests the assistant chat through its HTTP routes and directly through ChatService. The route
 * tests build a server over a temporary data folder, open a temporary workspace with one Python
 * file and set an API key. They then send a chat, read its SSE answer as (id, event) pairs and
 * replay it from a chosen event id. The last test gives ChatService a model that blocks, so it can
 * check what stopping a turn does while the model call is still running.
 */
package app.routes

import com.altatix.client.Json
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

class AiRoutesTest {
    @TempDir lateinit var dataDir: Path
    @TempDir lateinit var folder: Path

    /**
     * The body is null when the answer is not JSON.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: Any): Pair<Int, JsonNode?> =
        client.post(path) { setBody(Json.write(body)) }.let { it.status.value to runCatching { Json.mapper.readTree(it.bodyAsText()) }.getOrNull() }

    private suspend fun ApplicationTestBuilder.get(path: String): JsonNode = Json.mapper.readTree(client.get(path).bodyAsText())

    /** The (id, event name) pairs of an SSE answer. */
    private fun events(text: String): List<Pair<Int, String>> = text.split("\n\n").filter { it.contains("event:") }.map { block ->
        val lines = block.lines()
        lines.first { it.startsWith("id: ") }.removePrefix("id: ").toInt() to lines.first { it.startsWith("event: ") }.removePrefix("event: ")
    }

    private suspend fun ApplicationTestBuilder.openFolder() {
        Files.writeString(folder.resolve("app.py"), "def main():\n    pass\n")
        assertEquals(200, post("/api/open", mapOf("path" to folder.toString())).first)
    }

    @Test
    fun `settings, models, a chat turn over SSE, resume, stop, conversations, usage and memory`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        // Before any key is saved, chat is refused with 503 and the code AI_OFF.
        val (missing, error) = post("/api/chat", mapOf("message" to "hello"))
        assertEquals(503, missing)
        assertEquals("AI_OFF", error!!["code"].asString())

        assertEquals(true, post("/api/ai/key", mapOf("apiKey" to "sk-test-1234", "provider" to "openai")).second!!["configured"].asBoolean())
        assertEquals("gpt-4o", post("/api/ai/settings", mapOf("model" to "gpt-4o", "thinking" to true)).second!!["model"].asString())
        val models = get("/api/ai/models?provider=openai")["models"]
        assertEquals(listOf("stand-in", "gpt-4o"), (0 until models.size()).map { models[it]["id"].asString() })
        val note = post("/api/ai/memory", mapOf("text" to "We use tabs")).second!!
        // Review questions count the changed lines, not the ---/+++ file headers.
        val diff = "--- a/app.py\n+++ b/app.py\n@@ -1,2 +1,3 @@\n-def main():\n+def run():\n+    print()\n     pass\n"
        assertEquals(3, post("/api/review/questions", mapOf("title" to "Rename", "files" to listOf("app.py"), "diff" to diff)).second!!["diffLines"].asInt())

        val stream = client.post("/api/chat") { setBody(Json.write(mapOf("message" to "What does main do?"))) }.bodyAsText()
        val sent = events(stream)
        assertEquals("start", sent.first().second)
        assertEquals("done", sent.last().second)
        // Event ids run 0, 1, 2 and so on without gaps, which is what makes the replay offsets
        // below exact.
        assertEquals(sent.indices.toList(), sent.map { it.first })
        // The turn id is read from the raw stream text, where the start event carries it.
        val turn = Regex("\"turnId\":\"([^\"]+)\"").find(stream)!!.groupValues[1]
        // after=1 skips ids 0 and 1, so the replay equals the stream minus its first two events.
        val resumed = events(client.get("/api/chat/events?turn=$turn&after=1").bodyAsText())
        assertEquals(sent.drop(2), resumed)
        // Stopping a turn that has already finished still answers 200.
        assertEquals(200, post("/api/chat/stop", mapOf("turnId" to turn)).first)

        val conversations = get("/api/conversations")
        // The conversation holds the user's message and the model's answer.
        assertEquals(2, conversations[0]["messages"].asInt())
        val id = conversations[0]["id"].asString()
        // The stand-in's answer names the question, and the memory note went in as the system text.
        val answer = get("/api/conversation?id=$id")["messages"][1]["text"].asString()
        assertTrue(answer.contains("What does main do?") && answer.contains("We use tabs"), answer)
        // The one turn is expected to have recorded tokens and a cost above zero.
        val usage = get("/api/usage?days=1")
        assertEquals(1, usage["turns"].asInt())
        assertTrue(usage["inputTokens"].asLong() > 0 && usage["cost"].asDouble() > 0)
        assertEquals(1, get("/api/usage/turns?agent=assistant&sort=costliest").size())

        // The delete answers are not checked; only the listings that follow are.
        post("/api/conversation/delete", mapOf("id" to id))
        assertEquals(0, get("/api/conversations").size())
        post("/api/ai/memory/delete", mapOf("id" to note["id"].asString()))
        assertEquals(0, get("/api/ai/agent")["memoryNotes"].asInt())
    }

    @Test
    fun `a reconnect resumes after Last-Event-ID unless after is given, and an unknown turn is refused`() = testApplication {
        installRoutes(appServer(dataDir))
        openFolder()
        post("/api/ai/key", mapOf("apiKey" to "sk-test-1234"))
        val stream = client.post("/api/chat") { setBody(Json.write(mapOf("message" to "Explain the build"))) }.bodyAsText()
        val sent = events(stream)
        val turn = Regex("\"turnId\":\"([^\"]+)\"").find(stream)!!.groupValues[1]
        // With no after parameter, Last-Event-ID 2 resumes after id 2, which drops ids 0 to 2.
        val byHeader = client.get("/api/chat/events?turn=$turn") { header("Last-Event-ID", "2") }.bodyAsText()
        assertEquals(sent.drop(3), events(byHeader))
        // An after value wins over the header, so after=0 drops only id 0.
        val byQuery = client.get("/api/chat/events?turn=$turn&after=0") { header("Last-Event-ID", "2") }.bodyAsText()
        assertEquals(sent.drop(1), events(byQuery))
        // A non-numeric after, with no header, replays the whole turn.
        assertEquals(sent, events(client.get("/api/chat/events?turn=$turn&after=x").bodyAsText()))

        val response = client.get("/api/chat/events?turn=nope")
        assertEquals(404, response.status.value)
        assertEquals("AI_TURN_NOT_FOUND", Json.mapper.readTree(response.bodyAsText())["code"].asString())
    }

    @Test
    fun `stopping a running turn ends its log, interrupts the model and frees the conversation`() = runBlocking {
        val entered = CountDownLatch(1)
        val interrupted = CompletableDeferred<Boolean>()
        val slow = object : ChatModel {
            override fun doChat(chatRequest: ChatRequest): ChatResponse {
                entered.countDown()
                // The model sleeps far past the timeouts below, and an interrupt completes the
                // deferred before rethrowing.
                try { Thread.sleep(30_000) } catch (e: InterruptedException) { interrupted.complete(true); throw e }
                return ChatResponse.builder().aiMessage(AiMessage.from("late")).build()
            }
        }
        val service = ChatService(dataDir, slow)
        service.saveAiKey("sk-test-1234", null, null)
        val turn = service.sendChat(com.altatix.client.request.ChatRequest("Explain the build"))
        // Waiting until the model is entered makes the stop land on a call that is still running.
        assertTrue(entered.await(10, TimeUnit.SECONDS))
        service.stopChat(turn)
        // Read from the start, the turn's log holds only start and stopped, and the flow ends, so
        // toList returns within the timeout.
        assertEquals(listOf("start", "stopped"), withTimeout(5_000) { service.turnEvents(turn, null).toList() }.map { it.second.type })
        assertTrue(withTimeout(5_000) { interrupted.await() })
        val conversation = service.listConversations().single().id
        // No answer is saved for the stopped turn, only the user's message.
        assertEquals(listOf("user"), service.getConversation(conversation)!!.messages.map { it.role })
        // A second send to the same conversation must be accepted once the first turn is stopped;
        // it is stopped at once so the test does not wait on the sleeping model.
        service.stopChat(service.sendChat(com.altatix.client.request.ChatRequest("Again", conversation)))
    }
}

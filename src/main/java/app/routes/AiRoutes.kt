/*
 * Wires the assistant's HTTP endpoints onto a Ktor Route. Each handler reads query parameters, a
 * header or a typed request body, delegates to ChatService or the optional GuideService, and
 * writes back whatever that call returns. Chat turns are the one path that spans requests: POST
 * /api/chat starts a turn and streams it from the beginning, and GET /api/chat/events reattaches
 * to a known turn from a cursor. Both go through streamChatEvents, which pairs turnEvents with
 * emitChatEvent. The event ids written out are the same numbers the events route later reads back
 * as its cursor.
 */
package app.routes

import com.altatix.client.request.AiKeyRequest
import com.altatix.client.request.AiPreferencesRequest
import com.altatix.client.request.ChatRequest
import com.altatix.client.request.ConversationIdRequest
import com.altatix.client.request.MemoryIdRequest
import com.altatix.client.request.MemoryRequest
import com.altatix.client.request.ReviewContextRequest
import com.altatix.client.request.TurnStopRequest
import com.altatix.client.response.ChatEvent
import com.altatix.guide.GuideRequest
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

/**
 * HTTP endpoints for the AI assistant: provider key, settings and models, the feature guide, conversations,
 * chat turns (event stream, stop, follow-up questions), usage and memory.
 *
 * Each handler parses the request, hands off to [ChatService] (or [GuideService]), and writes the result.
 */
class AiRoutes(
    private val chatService: ChatService,
    private val guideService: GuideService?,
) {
    /** Registers the AI routes on [route]. */
    fun registerRoutes(route: Route) {
        route.get("/api/ai") {
            respond(call, chatService.status())
        }
        route.post("/api/ai/key") {
            val request = receive<AiKeyRequest>(call, 4_000)
            respond(call, chatService.saveAiKey(request.apiKey, request.model, request.provider))
        }
        route.post("/api/ai/key/delete") {
            respond(call, chatService.deleteAiKey())
        }
        route.post("/api/ai/settings") {
            val request = receive<AiPreferencesRequest>(call, 4_000)
            respond(
                call,
                chatService.saveAiSettings(
                    request.model,
                    request.thinking,
                    request.provider,
                    request.endpoint,
                    request.readRepoRules,
                    request.lightProvider,
                ),
            )
        }
        route.get("/api/ai/models") {
            respond(call, chatService.listModels(queryParam(call, "provider")))
        }
        route.post("/api/ai/models/refresh") {
            respond(call, chatService.refreshModels(queryParam(call, "provider"), true))
        }
        route.get("/api/ai/local-models") {
            // A blank value, such as an empty endpoint=, becomes null, so listLocalModels never
            // receives an empty string.
            val endpoint = queryParam(call, "endpoint").takeIf { it.isNotBlank() }
            respond(call, chatService.listLocalModels(endpoint))
        }
        // The two feature-guide paths are registered only when a GuideService was supplied;
        // without one they are not routes at all.
        guideService?.let { guide ->
            route.post("/api/feature-guide") {
                val request = receive<GuideRequest>(call, 8_000)
                respond(call, guide.requestGuide(request))
            }
            route.get("/api/feature-guide/features") {
                respond(call, guide.features)
            }
        }

        // Conversations: list, open and delete.
        route.get("/api/conversations") {
            respond(call, chatService.listConversations())
        }
        route.get("/api/conversation") {
            val id = queryParam(call, "id")
            // A null lookup becomes an AgentException carrying a stable code, so callers see a
            // named error rather than a null body.
            val conversation = chatService.getConversation(id)
                ?: throw AgentException("AI_CONVERSATION_NOT_FOUND", "That conversation no longer exists.")
            respond(call, conversation)
        }
        route.post("/api/conversation/delete") {
            val request = receive<ConversationIdRequest>(call)
            chatService.deleteConversation(request.id)
            // Deletion returns nothing, so an empty JSON-style map is sent to give the client a
            // body to parse.
            respond(call, emptyMap<String, Any>())
        }
        route.post("/api/chat") {
            // sendChat returns the new turn's id. Passing a null cursor streams every event of
            // that turn from the start.
            val request = receive<ChatRequest>(call, 42_000_000)
            val turn = chatService.sendChat(request)
            streamChatEvents(call, turn, after = null)
        }
        route.get("/api/chat/events") {
            // A non-blank ?after= takes precedence over the Last-Event-ID header. For example,
            // after=5 with header 3 resumes from 5. A non-numeric value turns into a null cursor,
            // the same cursor a fresh POST uses.
            val afterParam = queryParam(call, "after").takeIf { it.isNotBlank() }
                ?: header(call, "Last-Event-ID")
            val after = afterParam?.toIntOrNull()
            val turn = queryParam(call, "turn")
            // Reject a turn the store no longer knows instead of attaching to it.
            if (!chatService.hasTurn(turn)) {
                throw AgentException("AI_TURN_NOT_FOUND", "That answer is no longer available to follow. Open the conversation to see it.")
            }
            streamChatEvents(call, turn, after)
        }
        route.post("/api/chat/stop") {
            val request = receive<TurnStopRequest>(call)
            // Stopping is keyed by turn id, and the reply is an empty map because there is nothing
            // to report.
            chatService.stopChat(request.turnId)
            respond(call, emptyMap<String, Any>())
        }
        route.get("/api/follow-ups") {
            respond(call, chatService.listFollowUps(queryParam(call, "conversation")))
        }

        route.post("/api/review/questions") {
            val request = receive<ReviewContextRequest>(call)
            respond(call, chatService.reviewQuestions(request))
        }

        // Token usage and cost.
        route.get("/api/usage") {
            // A missing or non-numeric days value falls back to 30. For example, days=abc gives 30
            // and days=7 gives 7. Zero or negative numbers are passed through unchanged.
            val days = queryParam(call, "days").toIntOrNull() ?: 30
            respond(call, chatService.usage(days))
        }
        route.get("/api/usage/failures") {
            val agent = queryParam(call, "agent")
            val days = queryParam(call, "days").toIntOrNull() ?: 30
            respond(call, chatService.usageFailures(agent, days))
        }
        route.get("/api/usage/turns") {
            val agent = queryParam(call, "agent")
            val days = queryParam(call, "days").toIntOrNull() ?: 30
            // Only the exact lowercase string costliest selects that ordering. Any other value,
            // including Costliest, yields false.
            val costliest = queryParam(call, "sort") == "costliest"
            respond(call, chatService.usageTurns(agent, days, costliest))
        }

        route.get("/api/ai/agent") {
            // A blank agent name becomes null before it reaches agentInfo.
            val agentName = queryParam(call, "agent").takeIf { it.isNotBlank() }
            respond(call, chatService.agentInfo(agentName))
        }

        // Personal memory notes.
        route.post("/api/ai/memory") {
            val request = receive<MemoryRequest>(call, 4_000)
            respond(call, chatService.saveMemory(request.text))
        }
        route.post("/api/ai/memory/delete") {
            val request = receive<MemoryIdRequest>(call)
            chatService.deleteMemory(request.id)
            respond(call, emptyMap<String, Any>())
        }

    }

    /**
     * Streams a turn's chat events to [call] as server-sent events, each tagged with its index as the event id.
     * [after] is the reconnect cursor from `?after=` or the `Last-Event-ID` header.
     */
    private suspend fun streamChatEvents(
        call: ApplicationCall,
        turn: String,
        after: Int?,
    ) {
        // turnEvents yields (index, event) pairs from the given cursor onward, and each pair is
        // handed to emitChatEvent.
        streamEvents(call, chatService.turnEvents(turn, after), ::emitChatEvent)
    }

    private fun emitChatEvent(sink: EventSink, item: Pair<Number, ChatEvent>) {
        val (id, event) = item
        // The event's own type names the SSE event. The index is written as a plain integer
        // string, for example 12 becomes "12", so a reconnect's Last-Event-ID parses back with
        // toIntOrNull into the same cursor.
        sink.emit(event.type, event, id.toInt().toString())
    }
}

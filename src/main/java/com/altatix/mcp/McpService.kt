package com.altatix.mcp

import app.routes.ApiException
import app.routes.HttpException
import app.routes.RequestContext
import app.routes.ToolException
import app.routes.ToolProvider
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.client.Json
import dev.langchain4j.internal.JsonSchemaElementJsonUtils
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import tools.jackson.core.JacksonException
import tools.jackson.databind.JsonNode
import tools.jackson.databind.node.JsonNodeFactory

/** An argument a prompt takes; its template may give fallback wording for when it is left out. */
data class McpPromptArgument(val name: String, val description: String, val required: Boolean = false)

/** A prompt offered to MCP clients; `{{name|fallback}}` in the template is filled from the arguments. */
data class McpPrompt(
    val name: String,
    val title: String,
    val description: String,
    val arguments: List<McpPromptArgument> = emptyList(),
    val template: String,
)

/** What the HTTP side sends back: the session header (when set), the JSON-RPC body (null: 202) and its status. */
data class McpExchange(val session: String?, val body: Any?, val status: Int = 200)

/**
 * The Model Context Protocol server over JSON-RPC 2.0: `initialize` opens a session, every other
 * request names it in `Mcp-Session-Id`; tools and prompts are listed and called from [providers]
 * and [prompts]. Tool failures are tool results with `isError`; protocol faults are JSON-RPC errors.
 */
class McpService(
    private val providers: List<ToolProvider>,
    private val prompts: List<McpPrompt>,
    private val instructions: (RequestContext) -> String?,
    /** Text that stops a tool call before it runs (the agent works in another folder), or null. */
    private val checkFolder: (RequestContext) -> String?,
) {
    private val sessions = ConcurrentHashMap.newKeySet<String>()

    fun hasSession(id: String): Boolean = id in sessions

    /** Ends the session [id]; false when there is none. */
    fun endSession(id: String): Boolean = sessions.remove(id)

    suspend fun handle(frame: String, sessionId: String?, folder: String?): McpExchange {
        val message = try {
            Json.mapper.readTree(frame)
        } catch (e: JacksonException) {
            return McpExchange(null, error(null, PARSE_ERROR, "Parse error: ${e.originalMessage}"), 400)
        }
        val method = message?.get("method")?.takeIf { it.isString }?.asString()
            ?: return McpExchange(null, error(message?.get("id"), INVALID_REQUEST, "Invalid request: no method."), 400)
        val id = message.get("id")
        val params = message.get("params") ?: JsonNodeFactory.instance.objectNode()
        val context = RequestContext(folder)
        if (method == "initialize") {
            val session = UUID.randomUUID().toString()
            sessions += session
            val version = params.get("protocolVersion")?.takeIf { it.isString }?.asString() ?: PROTOCOL_VERSION
            return McpExchange(session, result(id, linkedMapOf(
                "protocolVersion" to version,
                "capabilities" to mapOf("tools" to mapOf("listChanged" to false), "prompts" to mapOf("listChanged" to false)),
                "serverInfo" to mapOf("name" to "wtfcode", "version" to VERSION),
                "instructions" to instructions(context),
            )))
        }
        // The session header is required after initialize: missing is a bad request, unknown or ended is gone.
        if (sessionId == null) return McpExchange(null, error(id, INVALID_REQUEST, "Missing Mcp-Session-Id header: call initialize first."), 400)
        if (sessionId !in sessions) return McpExchange(null, error(id, INVALID_REQUEST, "Unknown or ended session: initialize again."), 404)
        // Notifications (no id) get no answer.
        if (id == null || id.isNull) return McpExchange(sessionId, null)
        val body = try {
            when (method) {
                "ping" -> result(id, emptyMap<String, Any>())
                "tools/list" -> result(id, mapOf("tools" to tools().filter { it.isVisible }.map { tool ->
                    linkedMapOf(
                        "name" to tool.name, "title" to tool.title, "description" to tool.description,
                        "inputSchema" to JsonSchemaElementJsonUtils.toMap(tool.schema),
                        "annotations" to mapOf("title" to tool.title, "readOnlyHint" to (tool.effect == ToolEffect.READ)),
                    )
                }))
                "tools/call" -> result(id, callTool(params, context))
                "prompts/list" -> result(id, mapOf("prompts" to prompts.map { prompt ->
                    linkedMapOf("name" to prompt.name, "title" to prompt.title, "description" to prompt.description, "arguments" to prompt.arguments)
                }))
                "prompts/get" -> result(id, getPrompt(params))
                else -> error(id, METHOD_NOT_FOUND, "Method not found: $method")
            }
        } catch (e: IllegalArgumentException) {
            error(id, INVALID_PARAMS, e.message ?: "Invalid params.")
        }
        return McpExchange(sessionId, body)
    }

    private fun tools() = providers.flatMap { it.tools }

    private suspend fun callTool(params: JsonNode, context: RequestContext): Map<String, Any> {
        val name = params.get("name")?.asString() ?: throw IllegalArgumentException("tools/call needs a tool name.")
        val tool = tools().firstOrNull { it.name == name && it.isVisible } ?: throw IllegalArgumentException("Unknown tool: $name")
        val arguments = params.get("arguments")?.takeIf { it.isObject } ?: JsonNodeFactory.instance.objectNode()
        // Only a request that names its folder is checked: a tool such as fb_guide works with none open.
        if (context.folder() != null) checkFolder(context)?.let { return toolText(it, true) }
        if (!tool.isEnabled) return toolText("$name is not available now.", true)
        return try {
            toolText(tool.execute(ToolCall(name, arguments)).text, false)
        } catch (e: ToolException) {
            toolText(e.message ?: "$name failed.", true)
        } catch (e: HttpException) {
            // The stores' refusals (a bad sign-in URL, an unsafe name) are the tool's answer too.
            toolText(e.message ?: "$name failed.", true)
        } catch (e: ApiException) {
            toolText(e.message ?: "$name failed.", true)
        }
    }

    private fun toolText(text: String, isError: Boolean) =
        mapOf("content" to listOf(mapOf("type" to "text", "text" to text)), "isError" to isError)

    private fun getPrompt(params: JsonNode): Map<String, Any> {
        val name = params.get("name")?.asString()
        val prompt = prompts.firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown prompt: $name")
        val given = params.get("arguments")
        val missing = prompt.arguments.filter { it.required && given?.get(it.name)?.asString().isNullOrBlank() }
        require(missing.isEmpty()) { "Missing prompt arguments: ${missing.joinToString { it.name }}" }
        // {{name}} takes the argument's value; {{name|words}} falls back to the words when it is left out.
        val text = PLACEHOLDER.replace(prompt.template) { match ->
            given?.get(match.groupValues[1])?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() } ?: match.groupValues[2]
        }
        return mapOf(
            "description" to prompt.description,
            "messages" to listOf(mapOf("role" to "user", "content" to mapOf("type" to "text", "text" to text))),
        )
    }

    private fun result(id: JsonNode?, value: Any) = linkedMapOf("jsonrpc" to "2.0", "id" to id, "result" to value)

    private fun error(id: JsonNode?, code: Int, message: String) =
        linkedMapOf("jsonrpc" to "2.0", "id" to id, "error" to mapOf("code" to code, "message" to message))

    private companion object {
        const val PROTOCOL_VERSION = "2025-06-18"
        const val VERSION = "1.0"
        const val PARSE_ERROR = -32700
        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        val PLACEHOLDER = Regex("""\{\{\s*(\w+)\s*(?:\|([^}]*))?}}""")
    }
}

/*
 * Wraps a suspend handler as an agent tool: the call's JSON arguments go to the handler, and its
 * text becomes the tool result.
 */
package app.routes

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * A Find Bugs tool whose handler answers the call's arguments with text.
 */
internal class FindBugsTool(
  override val name: String,
  override val title: String,
  override val description: String,
  override val schema: JsonObjectSchema,
  /** Whether the tool acts ([ToolEffect.ACT]) rather than only reads. */
  acts: Boolean,
  visible: Boolean,
  enabled: Boolean,
  cancellable: Boolean,
  timeoutMillis: Long?,
  private val handler: suspend (JsonNode) -> String,
) : Contributor {

  override val effect = if (acts) ToolEffect.ACT else ToolEffect.READ
  override val isVisible = visible
  override val isEnabled = enabled
  override val isCancellable = cancellable
  override val timeoutMillis = timeoutMillis

  /**
   * ToolException passes through unchanged, while Find Bugs failures and bad arguments are
   * rethrown as ToolException; any other exception propagates as it is.
   */
  override suspend fun execute(call: ToolCall): ToolResult = try {
    ToolResult.of(handler(call.arguments))
  } catch (e: ToolException) {
    throw e
  } catch (e: FindBugsException) {
    throw ToolException(e.message)
  } catch (e: IllegalArgumentException) {
    // When the exception has no message, the error names this tool instead.
    throw ToolException(e.message ?: "Invalid arguments for $name.")
  }
}

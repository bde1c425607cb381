package app.routes

import com.altatix.findbugs.FindBugsGuide
import tools.jackson.databind.JsonNode

/**
 * Serves the field guide, or one page of it, to an agent connected through in-process MCP.
 */
internal class GuidePageHandler(private val tools: FindBugsTools) {

  suspend fun runGuide(call: JsonNode): String {
    // A missing page argument gives the guide's index instead of a single page.
    val page = FindBugsTools.optionalArg(tools, call, "page")
    val toolHint = "fb_* MCP tools"
    return try {
      "Note: you are connected via in-process MCP — call the typed `fb_*` tools directly (never shell out to `wtfcode find-bugs`).\n\n" +
      if (page == null) FindBugsGuide.index(toolHint) else FindBugsGuide.page(page, toolHint)
    } catch (e: IllegalArgumentException) {
      // A guide error reaches the agent as a ToolException; without a message, the requested page
      // is named.
      throw ToolException(e.message ?: "Unknown guide page: $page.")
    }
  }
}

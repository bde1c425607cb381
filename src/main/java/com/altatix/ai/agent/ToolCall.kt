package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One call of a tool by an agent: the tool's name and the arguments it was given. */
data class ToolCall(val name: String, val arguments: JsonNode)

/** Whether a tool only reads the project or acts on it (writes, runs, starts). */
enum class ToolEffect { READ, ACT }

/** A tool's answer: the text the agent reads. */
data class ToolResult(val text: String) {
    companion object {
        fun of(text: String) = ToolResult(text)
    }
}

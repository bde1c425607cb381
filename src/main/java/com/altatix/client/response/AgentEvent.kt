package com.altatix.client.response

/** One event of an agent's stream: its [type] and its text. */
open class AgentEvent(val type: String, val text: String? = null)

/** The agent stopped on a failure, told in [error]. */
class ErrorEvent(val error: String) : AgentEvent("error", error)

package com.altatix.agent

/** An agent session here and the CLI session ([cliSessionId]) of [provider] it continues. */
data class AgentTerminalTarget(val id: String, val provider: String, val cliSessionId: String, val title: String)

package com.altatix.client.request

/** Starts an agent session of [provider] in the open folder, titled [title], on [model] when given. */
data class AgentLaunchRequest(val provider: String = "stand-in", val title: String? = null, val model: String? = null)

/** The user's [text] for the session [sessionId]. */
data class AgentSendRequest(val sessionId: String = "", val text: String = "")

/** Allows or denies the permission request [id] the session [sessionId] waits on. */
data class AgentDecisionRequest(val sessionId: String = "", val id: String = "", val allow: Boolean = false)

/** New [model] or permission [mode] for the session's next turns. */
data class AgentSettingsRequest(val sessionId: String = "", val model: String? = null, val mode: String? = null)

/** A note [text] for the session's running turn. */
data class AgentSteerRequest(val sessionId: String = "", val text: String = "")

/** Undoes the session's file changes; only [path] when given. */
data class AgentRevertRequest(val sessionId: String = "", val path: String? = null)

data class AgentProviderRequest(val provider: String = "")

data class AgentSessionIdRequest(val sessionId: String = "")

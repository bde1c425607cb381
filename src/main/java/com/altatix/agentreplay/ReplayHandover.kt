package com.altatix.agentreplay

import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayStep

/** What an agent session here needs to continue a recorded one: its tab (the agent), ids, model and steps. */
data class ReplayHandover(
    val agentTab: String,
    val sessionId: String,
    val recording: ReplayRecordingResponse,
    val model: String?,
    val steps: List<ReplayStep>,
)

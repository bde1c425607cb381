package com.altatix.agentreplay.store

import com.altatix.client.response.ReplayRecordingResponse

/**
 * Which recordings a list or a delete covers: null fields match everything. [q] is words that must
 * all appear, in any case, in the recording's title or its prompts.
 */
data class RecordingFilter(val agent: String?, val q: String?) {
    fun matches(recording: ReplayRecordingResponse, prompts: () -> String): Boolean {
        if (agent != null && !agent.equals(recording.agentName, ignoreCase = true)) return false
        val words = q?.split(Regex("\\s+"))?.filter { it.isNotBlank() }.orEmpty()
        if (words.isEmpty()) return true
        val text = recording.title + "\n" + prompts()
        return words.all { text.contains(it, ignoreCase = true) }
    }
}

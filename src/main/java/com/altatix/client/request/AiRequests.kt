package com.altatix.client.request

/** A provider key to keep, and optionally the model and provider it is for. */
data class AiKeyRequest(val apiKey: String = "", val model: String? = null, val provider: String? = null)

/** The AI settings; a null field keeps what is saved. */
data class AiPreferencesRequest(
    val model: String? = null,
    val thinking: Boolean? = null,
    val provider: String? = null,
    val endpoint: String? = null,
    val readRepoRules: Boolean? = null,
    val lightProvider: String? = null,
)

/** A chat message: a new conversation when [conversationId] is null. */
data class ChatRequest(
    val message: String = "",
    val conversationId: String? = null,
    val agent: String? = null,
    val context: String? = null,
)

/** A change to review: its title, files and diff text. */
data class ReviewContextRequest(val title: String? = null, val files: List<String> = emptyList(), val diff: String? = null)

data class ConversationIdRequest(val id: String = "")

data class MemoryRequest(val text: String = "")

data class MemoryIdRequest(val id: String = "")

data class TurnStopRequest(val turnId: String = "")

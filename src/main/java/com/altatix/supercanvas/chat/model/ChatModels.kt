package com.altatix.supercanvas.chat.model

import tools.jackson.databind.JsonNode

data class ChatCreate(val title: String = "New chat")

data class ChatSave(val title: String? = null)

/** A turn of a canvas chat: [text] goes to the AI. */
data class ChatRun(val text: String = "")

/** A board attached to a chat. */
data class ChatBoard(val name: String = "Board", val scene: JsonNode? = null)

data class ChatMessage(val role: String, val text: String)

data class CanvasChat(
    val id: String,
    val title: String,
    val messages: List<ChatMessage> = emptyList(),
    val pictures: List<String> = emptyList(),
    val boards: List<ChatBoard> = emptyList(),
    val running: Boolean = false,
)

package com.altatix.client.response

/**
 * One event of a chat turn: "start", "delta" (a piece of the answer), "done", "stopped" or "error".
 * [usage] comes with "done".
 */
data class ChatEvent(
    val type: String,
    val turnId: String,
    val conversationId: String,
    val text: String? = null,
    val usage: ChatUsage? = null,
)

/** What one turn used: tokens in and out (counted by the provider, else estimated) and its cost in dollars. */
data class ChatUsage(val inputTokens: Long, val outputTokens: Long, val cost: Double)

package com.altatix.findbugs.step

/** One command of a flow as it ran: its place, what it did, how it ended. */
data class FlowStep(
    val index: Int,
    val command: String,
    val status: String,
    val error: String? = null,
    val picture: String? = null,
)

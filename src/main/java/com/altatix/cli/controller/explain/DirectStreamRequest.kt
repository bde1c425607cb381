package com.altatix.cli.controller.explain

/** A streamed directing request: the goal and references, plus optional model, thinking, view and symbol. */
data class DirectStreamRequest(
    val goal: String = "",
    val refs: List<String> = emptyList(),
    val model: String? = null,
    val thinking: String? = null,
    val view: String? = null,
    val symbol: String? = null,
)

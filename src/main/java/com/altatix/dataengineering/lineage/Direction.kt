package com.altatix.dataengineering.lineage

import app.routes.HttpException

/** Which way lineage walks from a focus model: to what it reads, what reads it, or both. */
enum class Direction {
    UPSTREAM, DOWNSTREAM, BOTH;

    companion object {
        /** Null (no focus direction: both ways) when blank; "up"/"down" are accepted as short forms. */
        fun of(text: String?): Direction? = when (text?.trim()?.lowercase()) {
            null, "" -> null
            "up", "upstream" -> UPSTREAM
            "down", "downstream" -> DOWNSTREAM
            "both" -> BOTH
            else -> throw HttpException(400, "Unknown direction: $text (upstream, downstream or both).")
        }
    }
}

package com.altatix.client.response

/** A started run; times are epoch milliseconds. */
data class RunResponse(
    val id: String, val configurationId: String, val name: String, val root: String, val state: String,
    val startedAt: Long, val endedAt: Long? = null, val pid: Long? = null, val appUrl: String? = null,
)

package com.altatix.workspace.watch

/** A local Git ref now points at [to] instead of [from] (null when it is new). */
data class RefMoved(val ref: String, val from: String?, val to: String)

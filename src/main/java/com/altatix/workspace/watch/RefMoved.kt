package com.altatix.workspace.watch

/** A local Git ref now points at [new] instead of [old] (null when the ref is new). */
data class RefMoved(val ref: String, val old: String?, val new: String)

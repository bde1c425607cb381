package com.altatix.demo.needs

/** A started need: its run's [id] when it started, whether it answered, and why not. */
data class NeedRun(val id: String?, val ready: Boolean, val detail: String? = null)

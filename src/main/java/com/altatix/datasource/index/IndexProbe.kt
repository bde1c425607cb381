package com.altatix.datasource.index

/** A query to measure, and optionally a candidate [index] (a CREATE INDEX statement) to measure it with. */
data class IndexProbe(val sql: String = "", val params: List<Any?> = emptyList(), val index: String? = null)

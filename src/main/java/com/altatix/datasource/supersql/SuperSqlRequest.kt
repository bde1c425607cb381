package com.altatix.datasource.supersql

/** One statement run on each of several connections, with the same [params]. */
data class SuperSqlRequest(val connections: List<String> = emptyList(), val sql: String = "", val params: List<Any?> = emptyList())

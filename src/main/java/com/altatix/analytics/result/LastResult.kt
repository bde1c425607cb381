package com.altatix.analytics.result

/** The last rows a question returned, kept so dashboards can draw without running the SQL again. */
data class LastResult(
    val questionId: String? = null,
    val columns: List<String> = emptyList(),
    val rows: List<List<Any?>> = emptyList(),
    val ranAt: Long? = null,
)

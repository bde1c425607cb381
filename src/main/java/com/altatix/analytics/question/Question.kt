package com.altatix.analytics.question

import com.altatix.analytics.chart.CardChart

/** A saved analytics question: SQL against a named connection, with how to chart it. The store assigns [id]. */
data class Question(
    val id: String? = null,
    val title: String = "",
    val connectionName: String? = null,
    val sql: String = "",
    val chart: CardChart? = null,
)

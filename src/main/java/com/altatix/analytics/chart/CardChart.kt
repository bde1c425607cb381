package com.altatix.analytics.chart

/** How a card or question draws its rows: chart [kind] ("number", "table", "bar"…) over columns [x], [y], [series]. */
data class CardChart(
    val kind: String = "table",
    val x: String? = null,
    val y: String? = null,
    val series: String? = null,
)

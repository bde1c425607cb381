package com.altatix.analytics.dashboard

import com.altatix.analytics.chart.CardChart

/** A dashboard file: a title and its cards, laid out on a 12-column grid. */
data class Dashboard(
    val id: String = "",
    val title: String = "",
    val cards: List<DashboardCard> = emptyList(),
)

/** Body of POST /api/analytics/dashboards. */
data class NewDashboard(val title: String = "")

/** Body of PUT /api/analytics/dashboards/{id}: only what is given changes. */
data class DashboardEdit(val title: String? = null)

/** One card: a saved question ([questionId]) or its own SQL, drawn as [chart] in a [layout] cell. The store assigns [id]. */
data class DashboardCard(
    val id: String? = null,
    val title: String = "",
    val questionId: String? = null,
    val connectionName: String? = null,
    val sql: String? = null,
    val chart: CardChart? = null,
    val layout: CardLayout? = null,
)

/** Grid size of a card, in columns and rows. */
data class CardLayout(val width: Int = 6, val height: Int = 4)

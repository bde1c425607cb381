package com.altatix.dataengineering

import com.altatix.dataengineering.connector.Binding
import com.altatix.dataengineering.lineage.Direction

/** Which part of the model graph to show: around [focus], [depth] steps in [direction]; [tests] adds test nodes. */
data class LineageRequest(val focus: String? = null, val direction: Direction? = null, val depth: Int = 2, val tests: Boolean = false)

/** What changing [model] reaches downstream. */
data class ImpactRequest(val model: String = "")

/** The columns and size of one [relation] of a bound database. */
data class DescribeRequest(val binding: Binding = Binding(), val relation: String = "")

/** A read-only [sql] query on a bound database, at most [limit] rows back. */
data class ReadRequest(val binding: Binding = Binding(), val sql: String = "", val limit: Int = 500)

/** A chart of [rows] (already read) with [x] on one axis and the numeric [y] columns on the other. */
data class ChartRequest(
    val title: String = "",
    val kind: String = "bar",
    val columns: List<String> = emptyList(),
    val rows: List<List<Any?>> = emptyList(),
    val x: String = "",
    val y: List<String> = emptyList(),
)

/** A query to chart; [prompt] says in words what to show (AI work). */
data class VisualizeRequest(val binding: Binding = Binding(), val sql: String = "", val prompt: String = "")

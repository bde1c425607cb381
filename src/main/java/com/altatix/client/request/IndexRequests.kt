/*
 * Each class holds one route's fields, each with a default; the resolve and trace bodies share an
 * optional [near] string.
 */
package com.altatix.client.request

// Bodies of the code index's POST routes.

data class OpenRequest(val path: String = "", val takeOver: Boolean = false)

data class NewProjectRequest(val parent: String = "", val name: String = "")

data class ProjectForgetRequest(val path: String = "", val deleteIndex: Boolean = false)

data class ParseRequest(val language: String = "", val source: String = "")

data class ResolveNamesRequest(val names: List<String> = emptyList(), val near: String? = null)

data class TraceTokensRequest(val tokens: List<String> = emptyList(), val near: String? = null)

data class TraceOccurrencesRequest(val query: String = "", val near: String? = null)

/**
 * [limit] defaults to 10, the two lists to empty, and [runId] and [loggerFile] to null unless
 * sent.
 */
data class OriginRequest(
    val line: String = "",
    val before: List<String> = emptyList(),
    val after: List<String> = emptyList(),
    val runId: String? = null,
    val limit: Int = 10,
    val loggerFile: String? = null,
)

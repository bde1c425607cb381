package com.altatix.client.request

// Bodies of the refactoring and text-search routes (/api/refactor/*, /api/search/text).

/** A place in a file of the open folder as the editor sends it: 1-based [line], 0-based [column]. */
data class OperationRequest(val file: String = "", val line: Int = 0, val column: Int = 0)

// Preparing a rename asks about the same place as the operation offers do.
typealias PrepareRenameRequest = OperationRequest

/** [symbol] is an index id (or a name) and [newName] the word it becomes. */
data class RenameRequest(val symbol: String = "", val newName: String = "")

/** How a text search reads [query]: as a pattern, in its own case, as a whole word. */
data class FindTextRequest(
    val query: String = "",
    val regex: Boolean = false,
    val caseSensitive: Boolean = false,
    val wholeWord: Boolean = false,
    val limit: Int = 1000,
)

/** Every match of [query] becomes [replacement] (with `$1` groups when [regex]). */
data class ReplaceRequest(
    val query: String = "",
    val replacement: String = "",
    val regex: Boolean = false,
    val caseSensitive: Boolean = false,
    val wholeWord: Boolean = false,
)

/** The name the offered operation gives its symbol. */
data class OperationPlanRequest(val newName: String = "")

/** The ids of the plan's edits to leave out. */
data class ApplyPlanRequest(val skip: List<String> = emptyList())

package com.altatix.client.response

// Answers of the refactoring and text-search routes.

/** The symbol a rename at a place would change, and where its word starts on that line. */
data class PrepareRenameResponse(val symbol: SymbolResponse, val placeholder: String, val line: Int, val column: Int)

/** One change a plan would make: [oldText] at [line]/[column] (0-based) becomes [newText]. */
data class PlanEdit(
    val id: String,
    val file: String,
    val line: Int,
    val column: Int,
    val oldText: String,
    val newText: String,
    /** definition, call or text for a rename; replace for a replace. */
    val kind: String,
    val lineText: String,
)

/** Edits listed before they are applied; [versions] are the files' versions they were made from. */
data class RefactorPlanResponse(val id: String, val title: String, val edits: List<PlanEdit>, val versions: Map<String, String>)

/** A file of a rename read ([done] of [total]); the last event carries the [plan]. */
data class RenameProgress(val file: String?, val done: Int, val total: Int, val plan: RefactorPlanResponse? = null)

/** Another symbol whose name holds the renamed one's, and the name it would take. */
data class RelatedRename(val symbol: SymbolResponse, val newName: String)

data class TextMatch(val file: String, val line: Int, val column: Int, val length: Int, val text: String)

data class TextSearchResponse(val matches: List<TextMatch>, val truncated: Boolean)

/** An operation that can run at a place; [token] names it to the plan route. */
data class OperationOffer(val token: String, val kind: String, val title: String, val symbol: SymbolResponse)

/** The editor's edits an applied plan made, undone together. */
data class ChangeSetResponse(val id: String, val planId: String, val edits: List<CodeEditResponse>, val undone: Boolean = false)

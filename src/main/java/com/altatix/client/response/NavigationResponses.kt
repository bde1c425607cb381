package com.altatix.client.response

// Answers of the navigation, completion, type-list and class-diagram routes. Lines are 1-based,
// columns 0-based.

/** A place to go to: [kind] is the symbol's kind or the usage's ("call", "inherit", "text"). */
data class NavigationTargetResponse(
    val file: String,
    val startLine: Int,
    val startColumn: Int,
    val endLine: Int,
    val endColumn: Int,
    val isLibrary: Boolean,
    val kind: String = "",
    val compositionKey: String,
)

/** A type in a type hierarchy, by its index id. */
data class HierarchyItem(val id: String, val name: String, val kind: String, val target: NavigationTargetResponse)

data class HierarchyResponse(val item: HierarchyItem?, val supertypes: List<HierarchyItem>, val subtypes: List<HierarchyItem>)

data class NavigationSourceResponse(val path: String, val text: String)

data class HeaderSourceResponse(val file: String?)

data class LineRange(val startLine: Int, val endLine: Int)

data class CompletionItem(val id: String, val label: String, val kind: String, val detail: String, val documentation: String? = null)

data class CompletionResponse(val prefix: String, val items: List<CompletionItem>)

/** The declarations the call around the position may reach, and which argument it is at. */
data class SignatureResponse(val signatures: List<String>, val activeParameter: Int)

data class HoverResponse(val contents: String?, val target: NavigationTargetResponse?)

data class HighlightRange(val line: Int, val startColumn: Int, val endColumn: Int)

/** A parameter's name shown before the argument at [line]:[column]. */
data class InlayHint(val line: Int, val column: Int, val label: String)

/** Type names of one language, sorted, for the highlighter. */
data class TypeSortGroupResponse(val name: String, val origin: String, val types: List<String>)

/** One name in a file that the index knows, and the kind of what it names. */
data class SemanticToken(val line: Int, val column: Int, val length: Int, val kind: String)

data class SemanticHighlightResponse(val path: String, val tokens: List<SemanticToken>)

data class DiagramMember(val name: String, val kind: String, val line: Int)

/** A type with its members; [supertypes] are ids of the diagram's other types it extends or implements. */
data class DiagramClass(
    val id: String,
    val name: String,
    val file: String,
    val line: Int,
    val members: List<DiagramMember>,
    val supertypes: List<String>,
)

data class ClassDiagram(val root: String, val classes: List<DiagramClass>)

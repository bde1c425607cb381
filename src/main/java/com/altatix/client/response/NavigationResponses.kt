package com.altatix.client.response

// Answers of the navigation, completion, type-list and class-diagram routes. Lines are 1-based,
// columns 0-based.

/** [kind]: the symbol's kind, or the usage's ("call", "inherit", "text"). */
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

data class HierarchyItem(val id: String, val name: String, val kind: String, val target: NavigationTargetResponse)

data class HierarchyResponse(val item: HierarchyItem?, val supertypes: List<HierarchyItem>, val subtypes: List<HierarchyItem>)

data class NavigationSourceResponse(val path: String, val text: String)

data class HeaderSourceResponse(val file: String?)

data class LineRange(val startLine: Int, val endLine: Int)

data class CompletionItem(val id: String, val label: String, val kind: String, val detail: String, val documentation: String? = null)

data class CompletionResponse(val prefix: String, val items: List<CompletionItem>)

data class SignatureResponse(val signatures: List<String>, val activeParameter: Int)

data class HoverResponse(val contents: String?, val target: NavigationTargetResponse?)

data class HighlightRange(val line: Int, val startColumn: Int, val endColumn: Int)

/** A parameter's name shown before the argument at [line]:[column]. */
data class InlayHint(val line: Int, val column: Int, val label: String)

/** One language's type names, sorted. */
data class TypeSortGroupResponse(val name: String, val origin: String, val types: List<String>)

data class SemanticToken(val line: Int, val column: Int, val length: Int, val kind: String)

data class SemanticHighlightResponse(val path: String, val tokens: List<SemanticToken>)

data class DiagramMember(val name: String, val kind: String, val line: Int)

/** [supertypes]: ids of the diagram's types this one extends or implements. */
data class DiagramClass(val id: String, val name: String, val file: String, val line: Int, val members: List<DiagramMember>, val supertypes: List<String>)

data class ClassDiagram(val root: String, val classes: List<DiagramClass>)

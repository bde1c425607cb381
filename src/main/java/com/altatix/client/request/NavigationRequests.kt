package com.altatix.client.request

// Bodies of the navigation and completion routes: a position is a 1-based line and a 0-based
// character in a file relative to the open folder, as the index counts them.

data class NavigationRequest(val file: String = "", val line: Int = 0, val character: Int = 0)

data class HierarchyRequest(val file: String = "", val line: Int = 0, val character: Int = 0)

/** [direction]: "supertypes" or "subtypes" of the type [id]. */
data class HierarchyExpandRequest(val id: String = "", val direction: String = "subtypes")

data class HeaderSourceRequest(val file: String = "")

data class InactiveRegionsRequest(val file: String = "")

data class CompletionRequest(val file: String = "", val line: Int = 0, val character: Int = 0)

data class CompletionResolveRequest(val id: String = "")

data class CompletionChosenRequest(val id: String = "")

data class SignatureRequest(val file: String = "", val line: Int = 0, val character: Int = 0)

data class HoverRequest(val file: String = "", val line: Int = 0, val character: Int = 0)

data class HighlightRequest(val file: String = "", val line: Int = 0, val character: Int = 0)

/** [endLine] 0: to the end of the file. */
data class InlayHintRequest(val file: String = "", val startLine: Int = 1, val endLine: Int = 0)

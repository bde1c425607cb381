package com.altatix.client.request

// Bodies of the C/C++ routes' POSTs. [project] is relative to the open folder ("" for the folder).

data class NativeConfigSelectRequest(val project: String = "", val buildDir: String? = null)

data class CppOptionsRequest(val project: String = "", val clangTidy: Boolean = true, val headerInsertion: String = "iwyu")

/** Sanitizer or compiler output pasted as text. */
data class SanitizerParseRequest(val output: String = "")

/** [target] is a CMake target, or a source file when the project has no CMakeLists.txt. */
data class SanitizerRunRequest(val project: String = "", val sanitizer: String = "", val target: String? = null, val args: List<String> = emptyList())

data class TemplateErrorsRequest(val output: String = "")

/** [body] is the editor's unsaved text of [file]; [line] is 1-based. */
data class MacroExpandRequest(val file: String = "", val body: String? = null, val line: Int = 1)

package com.altatix.projectmodel.nativebuild

/** The options the C/C++ language server (clangd) is started with: `--clang-tidy` and `--header-insertion`. */
data class CppServerOptions(val clangTidy: Boolean = true, val headerInsertion: String = "iwyu")

/** The sanitizers a program can be built with; [id] is the `-fsanitize=` value. */
enum class SanitizerKind(val id: String) {
    ADDRESS("address"),
    UNDEFINED("undefined"),
    THREAD("thread"),
    LEAK("leak");

    companion object {
        /** An unknown id is the caller's mistake, answered 400. */
        fun fromId(id: String): SanitizerKind =
            entries.firstOrNull { it.id == id.trim().lowercase() } ?: throw IllegalArgumentException("Unknown sanitizer: $id")
    }
}

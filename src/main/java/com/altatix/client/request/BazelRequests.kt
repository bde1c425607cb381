package com.altatix.client.request

/**
 * The targets a change touches: [files] relative to the project folder, or, when absent, the
 * files Git sees changed against [base] (the working tree against HEAD when there is no base).
 */
data class BazelAffectedRequest(val project: String = "", val files: List<String>? = null, val base: String? = null)

/** A run whose Bazel arguments are completed from the project's .bazelrc [configs] and the compilation [mode]. */
data class BazelRunRequest(val run: EnvironmentRunRequest, val configs: List<String> = emptyList(), val mode: String? = null)

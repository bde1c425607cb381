package com.altatix.client.request

/** [files] are relative to the project folder; without them Git's changes against [base] (HEAD when absent) are read. */
data class BazelAffectedRequest(val project: String = "", val files: List<String>? = null, val base: String? = null)

/** A run whose Bazel flags come from the project's .bazelrc [configs] and the compilation [mode]. */
data class BazelRunRequest(val run: EnvironmentRunRequest, val configs: List<String> = emptyList(), val mode: String? = null)

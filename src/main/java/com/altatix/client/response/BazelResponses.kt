package com.altatix.client.response

// Answers of the /api/bazel routes: labels are absolute (`//pkg:name`), paths relative to the project folder.

data class BazelSummaryResponse(val project: String, val workspaceFile: String, val packages: List<String>, val targets: Int, val kinds: Map<String, Int>)

data class BazelTargetSummary(val label: String, val kind: String)

/** [files] are the sources, headers and data the rule owns; [rdeps] the rules that depend on it directly. */
data class BazelTargetResponse(
    val label: String, val kind: String, val buildFile: String, val line: Int,
    val files: List<String>, val deps: List<String>, val rdeps: List<String>, val visibility: List<String>,
)

/** The rules owning [path] (relative to the open folder) in [project]'s package [pkg]. */
data class BazelFileResponse(val project: String, val path: String, val pkg: String?, val targets: List<BazelTargetSummary>)

data class BazelPathsResponse(val from: String, val to: String, val paths: List<List<String>>)

data class BazelTargetsResponse(val total: Int, val targets: List<BazelTargetSummary>)

/** [direct] own a changed file; [affected] adds their dependents, [tests] the tests among those. */
data class BazelAffectedResponse(val files: List<String>, val direct: List<String>, val affected: List<String>, val tests: List<String>)

/** The results Bazel left under bazel-testlogs. */
data class BazelReportResponse(val tests: List<BazelTestResult>)

data class BazelTestResult(val label: String, val file: String, val tests: Int, val failures: Int, val errors: Int, val passed: Boolean)

package com.altatix.client.linter

/** A rule written in YAML: lines of files in [languages] (all when empty) that [pattern] matches. */
data class LintRule(
    val id: String = "",
    val message: String = "",
    val severity: String = "warning",
    val languages: List<String> = emptyList(),
    val pattern: String = "",
)

data class LintRuleSaveRequest(val yaml: String)

data class LintRuleDeleteRequest(val id: String)

/** [dirs] are folders of the open folder; none scans all of it. */
data class LintScanRequest(val dirs: List<String> = emptyList())

/** One line a rule matched; [line] and [column] count from 1. */
data class LintFinding(
    val rule: String,
    val severity: String,
    val message: String,
    val file: String,
    val line: Int,
    val column: Int,
    val text: String,
)

/** A scan as it goes: [state] is running, done, stopped or failed (with [error]). */
data class LintScanProgress(
    val state: String,
    val dirs: List<String>,
    val filesDone: Int,
    val filesTotal: Int,
    val findings: List<LintFinding>,
    val error: String? = null,
)

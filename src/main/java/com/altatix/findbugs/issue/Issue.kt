package com.altatix.findbugs.issue

/** A bug an agent reports from a failing run. */
data class IssueReport(
    val title: String = "",
    val expected: String = "",
    val actual: String = "",
    val run: String = "",
    val severity: String? = null,
    val cause: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val requirement: RequirementRef? = null,
    val fix: Fix? = null,
) {
    data class RequirementRef(val id: String, val quote: String? = null)

    data class Fix(val summary: String, val edits: List<Edit> = emptyList())

    data class Edit(val file: String, val find: String, val replace: String)
}

/**
 * A filed issue: the report with its id and the pictures of the run that proves it; [applied] holds
 * the undo ids of its fix's edits once the fix is written.
 */
data class BugIssue(
    val id: String,
    val report: IssueReport,
    val createdAt: Long,
    val pictures: List<String> = emptyList(),
    val applied: List<String> = emptyList(),
)

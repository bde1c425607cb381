package com.altatix.findbugs

import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.issue.BugIssue

/**
 * One event of a run's stream from the app: `result`, `running` or `stopped`; a live view's
 * events may carry a [picture] (with its [frame]), [pictures] or the [issue] filed.
 */
data class CheckEvent(
    val type: String,
    val run: String? = null,
    val evidence: RunEvidence? = null,
    val picture: String? = null,
    val frame: Int? = null,
    val pictures: List<String> = emptyList(),
    val issue: BugIssue? = null,
)

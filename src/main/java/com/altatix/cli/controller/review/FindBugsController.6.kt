package com.altatix.cli.controller.review

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.issue.IssueReport
import com.altatix.findbugs.knowledge.Fact
import com.altatix.findbugs.runner.RunnerDraft

class FindBugsController(
    private val deps: Deps,
) {
    /**
     * Only inspector is always present, defaulting to LocalInspector; gogNode and sourceMonkey
     * stay null unless supplied.
     */
    data class Deps(
        val gogNode: GogNode? = null,
        val inspector: Inspector = LocalInspector,
        val sourceMonkey: SourceMonkey? = null,
    )

    private data class PlanRequest(
        val root: String? = null,
        val checks: List<Check> = emptyList(),
    )

    /**
     * check and why default to empty strings rather than null, so an omitted field arrives as "".
     */
    private data class SkipRequest(
        val root: String? = null,
        val check: String = "",
        val why: String = "",
    )

    private data class RewriteRequest(
        val test: String = "",
        val run: String? = null,
    )

    private data class RequirementRequest(
        val file: String? = null,
        val text: String? = null,
        val title: String? = null,
        val root: String? = null,
    )

    private data class IssueRequest(
        val root: String? = null,
        val report: IssueReport = IssueReport(),
    )

    private data class LearnRequest(
        val root: String? = null,
        val facts: List<Fact> = emptyList(),
    )

    /**
     * Every field is nullable, so a request may carry neither runner nor draft.
     */
    private data class RunnerRequest(
        val root: String? = null,
        val runner: String? = null,
        val draft: RunnerDraft? = null,
    )

    private data class TestPathRequest(val path: String = "")
    private data class SkillCheckRequest(val path: String = "")
}

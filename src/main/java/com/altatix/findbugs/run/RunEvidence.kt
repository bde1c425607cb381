package com.altatix.findbugs.run

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.step.FlowStep
import com.altatix.unittests.report.TestCase

/** The verdict of a check: exit status 0, 1 and 3 of the command line. */
enum class CheckStatus { PASSED, FAILED, BLOCKED }

/** How many cases of a run ended each way. */
data class Tally(val passed: Int, val failed: Int, val skipped: Int)

/** What one run showed, as it is kept under `runs/<id>` and printed. */
data class RunEvidence(
    val flow: String,
    val status: CheckStatus,
    val id: String? = null,
    val check: String? = null,
    val error: String? = null,
    val tally: Tally? = null,
    val cases: List<TestCase> = emptyList(),
    val failures: List<String> = emptyList(),
    val page: String? = null,
    val session: String? = null,
    val signedInAgain: Boolean = false,
    val signIn: String? = null,
    val steps: List<FlowStep> = emptyList(),
    val pictures: List<String> = emptyList(),
    val runner: String? = null,
    val server: String? = null,
    val command: String? = null,
    val exitCode: Int? = null,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val log: String? = null,
    val report: String? = null,
    val engine: Engine? = null,
)

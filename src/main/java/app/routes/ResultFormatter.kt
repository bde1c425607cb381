/*
 * Turns knowledge facts, hunts and run evidence into string-keyed maps for the callers to
 * serialize. Each map is a linkedMapOf, so keys keep the order written here. Only evidenceToMap
 * removes null entries; the other two keep their null-valued keys.
 */
package app.routes

import com.altatix.findbugs.hunt.Hunt
import com.altatix.findbugs.knowledge.KnownFact
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import com.altatix.unittests.report.CaseStatus

/**
 * The one place the hunt, knowledge and evidence maps are built, for the command line, the MCP
 * tools and the routes alike; [learn] names the way to keep facts in the caller's own terms.
 */
object ResultFormatter {
    /**
     * Each entry is destructured as (fact, state, since). Empty steps become null rather than an
     * empty list.
     */
    fun knowledgeToMap(facts: List<KnownFact>, learn: String = "fb_learn"): Map<String, Any?> = linkedMapOf<String, Any?>(
        "facts" to facts.map { (fact, state, since) ->
            linkedMapOf<String, Any?>(
                "key" to fact.key,
                "kind" to fact.kind,
                "fact" to fact.fact,
                "steps" to fact.steps.ifEmpty { null },
                "state" to state,
                "run" to fact.run,
                "since" to since,
                "revision" to fact.revision,
                "updatedAt" to fact.updatedAt
            )
        },
        "note" to if (facts.isEmpty()) {
            "Nothing is known about this app yet: run it, and keep what the runs show with `$learn`."
        } else {
            // With facts present the note is null but its key remains, since this map is not
            // filtered.
            null
        }
    )

    /**
     * A rewritten count of 0 becomes null; a count of 3 stays 3.
     */
    fun huntToMap(hunt: Hunt): Map<String, Any?> = linkedMapOf<String, Any?>(
        "hunt" to hunt.id,
        "lines" to hunt.lines.map { line ->
            linkedMapOf<String, Any?>(
                "id" to line.check.id,
                "change" to line.check.change,
                "level" to line.check.level,
                "test" to line.check.test,
                "state" to line.state,
                "runs" to line.runs,
                "skipped" to line.skipped,
                "issues" to line.issues,
                "rewritten" to line.rewritten.takeIf { it > 0 }
            )
        }
    )

    /** Keeps only the entries that carry a value; empty lists count as none. */
    fun evidenceToMap(evidence: RunEvidence): Map<String, Any?> {
        // Any case whose status is not PASSED counts as failing, so a run whose cases all passed
        // yields cases = null.
        val failing = evidence.cases.filter { it.status != CaseStatus.PASSED }
        // Failures appear only when no case failed, and steps only when the status is not PASSED.
        // An exitCode of 0 and a false signedInAgain are dropped. servedBy prefers runner over
        // server. Seconds is (endedAt − startedAt) / 1000, or null when either time is missing.
        // The final filterValues then removes every null entry.
        return linkedMapOf<String, Any?>(
            "status" to evidence.status,
            "id" to evidence.id,
            "test" to evidence.flow,
            "check" to evidence.check,
            "error" to evidence.error,
            "tally" to evidence.tally,
            "cases" to failing.ifEmpty { null },
            "failures" to evidence.failures.takeIf { failing.isEmpty() }?.ifEmpty { null },
            "page" to evidence.page,
            "session" to evidence.session,
            "signedInAgain" to evidence.signedInAgain.takeIf { it },
            "signIn" to evidence.signIn,
            "steps" to evidence.steps.takeIf { evidence.status != CheckStatus.PASSED }?.ifEmpty { null },
            "pictures" to evidence.pictures.ifEmpty { null },
            "servedBy" to (evidence.runner ?: evidence.server),
            "command" to evidence.command,
            "exitCode" to evidence.exitCode?.takeIf { it != 0 },
            "seconds" to evidence.endedAt?.let { endedAt ->
                evidence.startedAt?.let { startedAt -> (endedAt - startedAt) / 1000 }
            },
            "log" to evidence.log,
            "report" to evidence.report
        ).filterValues { it != null }
    }
}

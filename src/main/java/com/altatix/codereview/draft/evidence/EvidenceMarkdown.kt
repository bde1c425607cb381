package com.altatix.codereview.draft.evidence

import com.altatix.client.response.HealthDeltaResponse
import com.altatix.client.response.QaPlanResponse
import java.util.Locale

/** The evidence section of a review's pull-request text, from the parts the tester picked. */
object EvidenceMarkdown {
    /** A diagram to add: its [kind] (the default one when null), drawn from [root] (the whole change when null). */
    data class Diagram(val kind: String? = null, val root: String? = null)

    /** The tester's picks. */
    data class Choice(
        val diagrams: List<Diagram> = emptyList(),
        val includeSequence: Boolean = false,
        val delta: Boolean = false,
        val plan: Boolean = false,
        val scores: Boolean = false,
    )

    /** A file's code health at the base and the head; null where the file is not there. */
    data class FileScore(val file: String, val before: Double?, val after: Double?)

    /**
     * The [structure] blocks (diagrams and the sequence, markdown already), then the health delta,
     * the QA plan and the file scores, each where picked and present, a blank line between.
     */
    fun build(choice: Choice, delta: HealthDeltaResponse?, plan: QaPlanResponse?, scores: List<FileScore>, structure: List<String>): String =
        buildList {
            addAll(structure)
            if (choice.delta && delta != null) {
                add("### Code health\n\n${number(delta.before)} → ${number(delta.after)} (${"%+.1f".format(Locale.ROOT, delta.after - delta.before)})")
            }
            if (choice.plan && plan != null) {
                val checks = plan.cases.joinToString("\n") { case -> "- [ ] ${case.check}" + (case.test?.let { " (`$it`)" } ?: "") }
                add("### QA plan\n\n" + checks.ifEmpty { "No changed file to check." })
            }
            if (choice.scores && scores.isNotEmpty()) {
                add("### File health\n\n| File | Before | After |\n| --- | --- | --- |\n" + scores.joinToString("\n") { "| `${it.file}` | ${number(it.before)} | ${number(it.after)} |" })
            }
        }.joinToString("\n\n")

    private fun number(value: Double?): String = value?.let { "%.1f".format(Locale.ROOT, it) } ?: "–"
}

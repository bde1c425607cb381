package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.Level
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.run.CheckStatus
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** A hunt over a change: its plan, and each line of it with what its runs showed. */
data class Hunt(
    val id: String,
    val plan: List<Check> = emptyList(),
    val lines: List<HuntLine> = emptyList(),
) {
    fun check(id: String): Check? = plan.firstOrNull { it.id == id }

    /** The plan lines whose test is the flow that ran or one of the files. */
    fun linesFor(flow: String, files: List<String>): List<Check> =
        plan.filter { check -> check.test != null && (check.test == flow || check.test in files) }
}

/**
 * A plan line and where it stands: [state] is the last run's status, SKIPPED, or PLANNED before any
 * run; [rewritten] counts the times the plan changed the line.
 */
data class HuntLine(
    val check: Check,
    val state: String,
    val runs: List<String> = emptyList(),
    val skipped: String? = null,
    val issues: List<String> = emptyList(),
    val rewritten: Int = 0,
)

/** What the hunt's log keeps: each run of a check and each fact learned. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(JsonSubTypes.Type(HuntEntry.Ran::class, name = "ran"), JsonSubTypes.Type(HuntEntry.Learned::class, name = "learned"))
sealed interface HuntEntry {
    data class Ran(
        val runId: String?,
        val flow: String,
        val engine: Engine?,
        val level: Level,
        val check: String?,
        val status: CheckStatus,
        val error: String?,
        val failures: List<String>,
        val by: String,
        val startedAt: Long?,
        val checks: List<String>,
        val note: String,
    ) : HuntEntry {
        /** Every plan line this run stands for. */
        @JsonIgnore
        fun lineIds(): List<String> = checks.ifEmpty { listOfNotNull(check) }
    }

    data class Learned(
        val key: String,
        val kind: FactKind,
        val fact: String,
        val revision: Int,
        val run: String?,
    ) : HuntEntry
}

/** How a hunt's agent stream ended: `finished`, or `interrupted` with the [reason]. */
data class HuntEnd(val state: String, val reason: String? = null)

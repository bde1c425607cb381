package com.altatix.findbugs

import com.altatix.findbugs.run.RunEvidence

/** One event of a run's stream from the app: `result`, `running` or `stopped`. */
data class CheckEvent(
    val type: String,
    val run: String? = null,
    val evidence: RunEvidence? = null,
)

package com.altatix.cli.findbugs

import com.altatix.findbugs.run.RunEvidence

/** Where a run stands: done with evidence, still going, or stopped. */
internal sealed interface RunAnswer {
    /**
     * Unlike Stopped, a run still going always carries a non-null id.
     */
    data class Going(val id: String): RunAnswer

    data class Done(val evidence: RunEvidence): RunAnswer

    /** Stopped without evidence; [id] may be null. */
    data class Stopped(val id: String?): RunAnswer
}

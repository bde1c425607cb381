// Stands in for the bug review's kept database rows (com.altatix.bugreview.test.evidence.RowsKept and
// RowsEvidence): the rows an app wrote during a run are captured by the recorder, which this build
// does not have. Nothing is kept, so a run's evidence has no rows.
package com.altatix.bugreview.test.evidence

import com.altatix.client.response.DraftLogLine

class RowsKept {
    fun keptSince(at: Long): List<Any> = emptyList()
}

object RowsEvidence {
    fun rowsFor(log: List<DraftLogLine>, kept: List<Any>): List<Any?> = emptyList()
}

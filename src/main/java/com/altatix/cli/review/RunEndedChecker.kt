package com.altatix.cli.review

import com.altatix.client.response.RunResponse
import com.altatix.mobilepilot.MaestroRun

/** Returns true when the [MaestroRun]'s [RunResponse] has a non-null endedAt. */
private class RunEndedChecker(private val run: MaestroRun) {
    suspend operator fun invoke(responses: List<RunResponse>): Boolean {
        // Only the first response with this run's id counts; no match means not ended.
        val resp = responses.firstOrNull { it.id == run.run.id }
        return resp != null && resp.endedAt != null
    }
}

package com.altatix.cli.controller.review

import com.altatix.findbugs.hunt.HuntEnd

private class HuntEndLookup(
    private val controller: FindBugsController,
    private val query: String,
) {
    /**
     * Opens a new stream for the query on every call; nothing is cached between calls.
     */
    suspend fun find(): HuntEnd {
        val events = controller.huntClient().streamHunt(query, null)
        return controller.awaitHuntEnd(events)
    }
}

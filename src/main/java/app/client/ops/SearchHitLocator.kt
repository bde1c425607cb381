/*
 * Runs a workspace search and reduces each hit to its file and line range.
 */
package app.client.ops

import app.routes.AppServer

class SearchHitLocator(private val owner: AppServer) {
    suspend fun start(query: String): List<Pair<String, IntRange>> {
        val resp = owner.workspaceManager.search(query, 8)
        // Ranges are inclusive, so a hit with startLine 3 and endLine 5 becomes 3..5, and an
        // endLine below startLine gives an empty range.
        return resp.hits.map { it.file to (it.startLine..it.endLine) }
    }
}

/*
 * Searches the workspace and pairs each hit's file with its inclusive startLine..endLine range.
 */
package app.routes

import kotlin.ranges.IntRange

suspend fun AppServer.searchFileRanges(query: String): List<Pair<String, IntRange>> {
    val workspace = workspaceManager
    val hits = workspace.search(query, 8).hits
    return hits.map { hit ->
        hit.file to (hit.startLine..hit.endLine)
    }
}

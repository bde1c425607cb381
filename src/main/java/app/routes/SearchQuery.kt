/*
 * Passes a search query straight to the workspace manager and returns its response unchanged.
 */
package app.routes

import com.altatix.client.response.SearchResponse

internal class SearchQuery(private val appServer: AppServer) {
    suspend fun search(query: String): SearchResponse = appServer.workspaceManager.search(query)
}

/*
 * Suspends while VcsService.fetch answers a query string, and returns its String unchanged.
 */
package app.routes

internal class TextQuery(
    private val receiver: VcsService,
) {
    suspend fun queryText(
        query: String,
    ): String = receiver.fetch(query)
}

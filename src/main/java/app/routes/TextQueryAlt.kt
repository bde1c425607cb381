/*
 * Identical to TextQuery apart from its names: the query goes to VcsService.fetch.
 */
package app.routes

internal class TextQueryAlt(
    private val receiver: VcsService,
) {
    suspend fun queryTextAlt(
        query: String,
    ): String = receiver.fetch(query)
}

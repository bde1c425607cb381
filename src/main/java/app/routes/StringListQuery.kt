/*
 * Suspends on AppServer.fetchPair with two strings and returns its list of strings.
 */
package app.routes

internal class StringListQuery(
    private val receiver: AppServer,
) {
    suspend fun queryStrings(
        first: String,
        second: String,
    ): List<String> = receiver.fetchPair(first, second)
}

/*
 * Returns the result of AppServer.listRuns as is, a list of Contributor values, without
 * suspending.
 */
package app.routes

internal class IndexListQuery(
    private val receiver: AppServer,
) {
    fun listIndexes(): List<Contributor> = receiver.listRuns()
}

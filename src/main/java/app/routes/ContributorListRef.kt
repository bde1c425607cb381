/*
 * Wraps the server's listRuns call as a no-argument function returning contributors.
 */
package app.routes

internal class ContributorListRef(private val target: AppServer) : () -> List<Contributor> {
    override fun invoke() = target.listRuns()
}

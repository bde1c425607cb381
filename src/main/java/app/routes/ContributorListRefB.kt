/*
 * Exposes the server's listRuns as a no-argument function that yields a contributor list.
 */
package app.routes

internal class ContributorListRefB(private val target: AppServer) : () -> List<Contributor> {
    override fun invoke() = target.listRuns()
}

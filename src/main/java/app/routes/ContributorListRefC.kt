/*
 * Each invocation delegates to the server's listRuns and returns its contributor list.
 */
package app.routes

internal class ContributorListRefC(private val target: AppServer) : () -> List<Contributor> {
    override fun invoke() = target.listRuns()
}

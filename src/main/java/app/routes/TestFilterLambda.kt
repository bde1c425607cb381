/*
 * Scans a review branch through GitClient, collects its tests and drops any that TestFilters marks
 * to skip; an ApiException4 returns null.
 */
package app.routes

class TestFilterLambda(
  private val appServer: AppServer,
) {

  suspend fun filterTests(
    reviewKey: String,
    branch: String
  ): List<TestEntry>? {
    return try {
      val gitAdapter = GitClient(appServer.getWorkspaceManager(), appServer.getNetworkService())
      val lines = gitAdapter.scan(reviewKey, branch)
      val response = lines.toResponse()
      val tests = gitAdapter.collect(reviewKey, branch, response)
      // The skip check uses each entry's own key(), not the map key.
      return tests.values.filter { !TestFilters.shouldSkip(it.key()) }
    } catch (e: ApiException4) {
      null
    }
  }

}

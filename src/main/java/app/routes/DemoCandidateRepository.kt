/*
 * Returns the remote fetcher's demo candidates only while the call chain fetcher reports a current
 * session, otherwise an empty list.
 */
package app.routes

import com.altatix.client.response.DemoCandidate

class DemoCandidateRepository(
    private val session: CallChainFetcher,
    private val remoteSource: SuggestionsFetcher,
) : CandidateSource {
    override suspend fun fetchCandidates(): List<DemoCandidate> {
        if (session.current() == null) return emptyList()
        return remoteSource.fetchCandidates().candidates
    }

    private companion object
}

/*
 * Fetches explain HTML through a client resolved from the current profile, sending the issue and
 * expected text along with the server's runs.
 */
package app.routes

import com.altatix.explainer.ExplainRequest

internal class ExplainHtmlFetcher(private val target: AppServer) : ExplainService {
    override suspend fun fetchExplainHtml(issue: String?, expected: String?): String? {
        val profile = target.profileService.currentProfile()
        val client = target.resolveRun(profile)
        val req = ExplainRequest(issue, expected)
        // Yields null when the response has no page or the page has no html.
        return client.explain(req, target.listRuns()).page?.html
    }
}

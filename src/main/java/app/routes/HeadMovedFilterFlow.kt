/*
 * Filters a stream of PullHeadMoved events down to those that concern one branch, passing matches
 * to the collector unchanged and dropping the rest.
 */
package app.routes

import com.altatix.codereview.github.PullHeadMoved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HeadMovedFilterFlow(
    private val flow: Flow<PullHeadMoved>,
    private val branch: String,
    private val routes: BugReviewRoutes,
    private val repo: String
) : Flow<PullHeadMoved> {

    override suspend fun collect(collector: FlowCollector<PullHeadMoved>) {
        // Example: branch "origin/main" keeps an event whose branch is "main" through the
        // slash-suffix test.
        flow.collect { moved ->
            if (branch == moved.branch ||
                branch.endsWith("/${moved.branch}") ||
                branch == moved.from ||
                routes.getHeadStatuses()?.findReviewed(repo, branch) == moved.from
            ) {
                collector.emit(moved)
            }
        }
    }
}

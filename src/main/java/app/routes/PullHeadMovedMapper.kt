/*
 * Forwards each pull-request head move downstream as a head-moved event that holds the branch, the
 * pull number and the new head.
 */
package app.routes

import com.altatix.codereview.github.PullHeadMoved

import kotlinx.coroutines.flow.FlowCollector

/** Stateless mapper that converts [PullHeadMoved] into a `head-moved` [SseEvent]. */
public class PullHeadMovedMapper(
    private val downstream: FlowCollector<SseEvent>,
    private val routes: BugReviewRoutes
) : FlowCollector<PullHeadMoved> {
    override suspend fun emit(value: PullHeadMoved) {
        // RefMovedMapper sends the same event name without pullRequest, so a head-moved event may
        // lack that field.
        downstream.emit(
            routes.encodeEvent(
                "head-moved",
                "ref" to value.branch,
                "pullRequest" to value.number,
                "current" to value.to
            )
        )
    }
}

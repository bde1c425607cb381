package app.client.ops

import com.altatix.codereview.github.PullHeadMoved
import kotlinx.coroutines.flow.FlowCollector

class HeadMovedFilter(
    private val collector: FlowCollector<PullHeadMoved>,
    private val ref: String,
    private val source: ReviewSource,
    private val repo: String,
) : FlowCollector<PullHeadMoved> {
    /**
     * The slash suffix lets ref "refs/heads/main" match branch "main" but not "domain". The
     * recorded-head lookup runs only when the earlier checks fail.
     */
    override suspend fun emit(value: PullHeadMoved) {
        // Passes events whose branch or old head matches the ref, or whose old head is the one recorded for the repo.
        val matches = ref == value.branch ||
            ref.endsWith("/" + value.branch) ||
            ref == value.from ||
            ReviewSource.headStatuses(source)?.lookup(repo, ref) == value.from
        if (matches) collector.emit(value)
    }
}

/*
 * Builds sequence evidence for a commit range: fetches the review and its changes, seeds
 * SequenceBuilder with the first callable changed symbol that has an index id, and returns null
 * when none exists or a ServiceException is thrown.
 */
package app.client.ops

import com.altatix.bugreview.test.evidence.SequenceEvidence

internal class SequenceBuilderTask(
    private val controller: ReviewController,
) {
    suspend fun buildSequence(
        baseSha: String,
        headSha: String,
    ): SequenceEvidence.Sequence? =
        try {
            val fetcher = ReviewFetcher(controller.workspaceManager, controller.settings)
            val review = fetcher.fetchReview(baseSha, headSha).review()
            val changes = fetcher.buildChanges(baseSha, headSha, review).values.toList()
            val client = controller.workspaceManager.client()
            val seed =
                ChangeAnalyzer(client).changedSymbols(changes)
                    .firstOrNull { it.callable && it.indexId != null } ?: return null
            // With an empty draft log, since is null and no exchange lookup happens.
            val since =
                controller.draftLogSource.read(baseSha, headSha)
                    .log.firstOrNull()?.at
            SequenceBuilder(client::findReferences).build(
                seed,
                since?.let { controller.exchangeLookup.find(it) },
                controller.relatedItems(changes),
            )
        } catch (_: ServiceException) {
            null
        }
}

package app.routes

import com.altatix.bugreview.test.evidence.SequenceEvidence

/**
 * Builds a [SequenceEvidence.Sequence] for the first callable changed symbol that has an index id,
 * from the changes between a workspace and its base.
 *
 * Best-effort: when the git calls throw [WorkspaceApiException] the result is null. A change set
 * without such a symbol also yields null.
 */
class SequenceEvidenceLoader(private val appServer: AppServer) {

    suspend operator fun invoke(workspace: String, base: String): SequenceEvidence.Sequence? = try {
        val fetcher = GitClient(appServer.workspaceManager, appServer.networkService)
        val review = fetcher.loadReview(workspace, base).review()
        val diff = fetcher.changedFiles(workspace, base, review)
        val files = diff.values.toList()
        val receiver: ReferenceClient = appServer.workspaceManager.referenceClient()
        val symbols = ChangeAnalyzer(receiver).changedSymbols(files)
        // Only the first match is used. Without one, the call returns null before the trace is
        // read.
        val handler = symbols.firstOrNull { it.callable && it.indexId != null } ?: return null
        val touched = appServer.artifactStore.trace(workspace, base)
        // An empty log leaves logAt null, and the sequence is then built without an exchange.
        val logAt = touched.log.firstOrNull()?.at
        // The time of the first log line selects the recorded exchange, if there is one.
        val exchange = logAt?.let { appServer.exchangeRecorder.exchangeAt(it) }
        SequenceBuilder(receiver::references).build(
            handler, exchange, appServer.groupByKey(files),
        )
    } catch (_: WorkspaceApiException) {
        null
    }
}

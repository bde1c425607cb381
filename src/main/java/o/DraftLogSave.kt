/*
 * Saves a sequence's draft log lines through the iOS run state and artifact store.
 */
package o

import com.altatix.client.response.DraftLogLine

suspend fun AppState.saveDraftLog(
    sequenceId: String,
    draft: List<DraftLogLine>,
) {
    iosRunState.saveDrafts(sequenceId, draft, artifactStore)
}

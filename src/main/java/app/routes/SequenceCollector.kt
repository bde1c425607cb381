package app.routes

import com.altatix.bugreview.test.evidence.SequenceEvidence
import com.altatix.cli.review.RecordedCalls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Rebuilds a recording's sequence from the recorded calls themselves, reading at most
 * [batchSize] calls from the [store].
 *
 * When there is no [store], [resolver] comes up empty, or no calls can be decoded, it defers to
 * [sequenceLoader].
 */
class SequenceCollector(
        private val store: EvidenceStore?,
        private val resolver: (project: String, recordingId: String) -> String?,
        private val sequenceLoader:
                suspend (project: String, recordingId: String) -> SequenceEvidence.Sequence? =
                { _, _ ->
                    null
                },
        private val targetLoader: suspend (project: String, recordingId: String) -> Map<String, Set<Int>> =
                { _, _ ->
                    emptyMap()
                },
        private val batchSize: Int = 64,
) {

    suspend fun collectSequence(project: String, recordingId: String): SequenceEvidence.Sequence? {
        val sequenceId = resolver(project, recordingId)
        // The local copy lets the null check smart-cast the property.
        val store = this.store
        if (store == null || sequenceId == null) {
            return sequenceLoader(project, recordingId)
        }
        val calls = ArrayList<String>()
        var position = 0L
        // Walk the calls one at a time until a placeholder, the end, or no progress.
        while (calls.size < batchSize) {
            // The store read blocks, so it runs on the IO dispatcher and is interrupted if the
            // coroutine is cancelled.
            val call = runInterruptible(Dispatchers.IO) { store.callsAfter(sequenceId, position) }
            if (call.isPlaceholder()) break
            calls.add(call.toString())
            // Stop unless the position strictly advances and stays under the limit. Otherwise the
            // same call would be fetched again without end.
            if (call.position < call.limit && call.position > position) {
                position = call.position
            } else {
                break
            }
        }
        if (calls.isEmpty()) return sequenceLoader(project, recordingId)
        val targets = targetLoader(project, recordingId)
        // A call that fails to load becomes null instead of failing the whole decode.
        val decoded =
                RecordedCalls.decodeCalls(
                        calls,
                        { file: String, line: Int ->
                            runCatching { store.loadCall(sequenceId, file, line) }.getOrNull()
                        },
                        emptySentinel = targets.keys,
                )
        val recording = decoded.calls
        if (recording.isEmpty()) return sequenceLoader(project, recordingId)

        // A failed lookup or a blank kind falls back to "the recorder".
        val target = runCatching { store.recordingOf(sequenceId).target.kind }.getOrNull()
                ?.takeIf { it.isNotBlank() } ?: "the recorder"
        return SequenceEvidence.fromCalls(recording, target, targets, decoded.left)
    }

    companion object
}

/*
 * Renders a stored sequence as text, or returns null when the loader finds no sequence.
 */
package o

import com.altatix.bugreview.test.evidence.SequenceEvidence

suspend fun AppState.sequenceTextFor(owner: String, name: String): String? {
    val sequence: SequenceEvidence.Sequence = sequenceLoader.loadSequence(owner, name)
        ?: return null
    return SequenceText.text(sequence)
}

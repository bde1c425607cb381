// Stands in for app.routes.SequenceCollector (src/main/java/app/routes/SequenceCollector.kt, kept
// out of the build): it rebuilds a sequence diagram from calls the recorder captured, and the
// recorder (EvidenceStore, RecordedCalls, SequenceEvidence) is not in this build. No sequence.
package app.routes

class SequenceCollector {
    suspend fun collectSequence(project: String, recordingId: String): Any? = null
}

/*
 * Turns a saved test reference into a file flow built from its path, then runs that flow narrated
 * on the session with the optional device.
 */
package app.routes

import com.altatix.findbugs.engine.TestRef
import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/** Like [EvidenceRunner] but for a saved test; also passes the [device]. */
internal class SavedTestEvidenceRunner(
    private val path: Path,
    private val ref: TestRef,
    private val device: String?,
) {
    suspend operator fun invoke(session: DeviceSession): RunEvidence {
        // The cast throws ClassCastException for any reference that is not Saved.
        val flow = (ref as TestRef.Saved).let { MaestroFlow.File(it.path) }
        return session.runNarratedFlow(
            path,
            flow,
            device,
        )
    }
}

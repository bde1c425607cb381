package app.routes

import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/** Like [EvidenceRunner] but for a draft flow; also passes the [device]. */
internal class DraftEvidenceRunner(
    private val path: Path,
    private val flow: MaestroFlow.Draft,
    private val device: String?,
) {
    /**
     * The Draft flow is passed as is, while SavedTestEvidenceRunner builds a File flow from a
     * path.
     */
    suspend operator fun invoke(session: DeviceSession): RunEvidence =
        session.runNarratedFlow(
            path,
            flow,
            device,
        )
}

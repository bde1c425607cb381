package app.routes

import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/** Runs [flow] at [path] on the given session and returns its evidence. */
internal class EvidenceRunner(
    private val path: Path,
    private val flow: MaestroFlow,
) {
    /**
     * Passes null as the label, unlike ListedEvidenceRunner, which passes parts[2].
     */
    suspend operator fun invoke(session: DeviceSession): RunEvidence =
        session.runFlow(
            path,
            flow,
            null,
        )
}

package app.routes

import com.altatix.findbugs.run.RunEvidence
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/** Like [EvidenceRunner], but passes the third entry of [parts] as the flow label. */
internal class ListedEvidenceRunner(
    private val path: Path,
    private val flow: MaestroFlow,
    private val parts: List<String>,
) {
    /**
     * parts needs at least three entries, or parts[2] throws IndexOutOfBoundsException on every
     * run.
     */
    suspend operator fun invoke(session: DeviceSession): RunEvidence =
        session.runFlow(
            path,
            flow,
            parts[2],
        )
}

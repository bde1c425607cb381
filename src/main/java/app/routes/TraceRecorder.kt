package app.routes

import com.altatix.tracer.recording.ArmedRecording
import com.altatix.unittests.trace.TraceWords
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Arms a recording for a test and returns its [TraceWords], but only when
 * [path] equals (compared by real path) the path supplied by the path provider;
 * otherwise returns `null`.
 */
class TraceRecorder(
    private val backend: EvidenceStore,
    private val pathProvider: () -> Path?,
) : TraceSource {

    override suspend fun toTraceWords(path: Path, testName: String): TraceWords? {
        // Real paths resolve symlinks and relative forms before comparing. A null provider path
        // never matches, and a missing file makes toRealPath throw.
        if (pathProvider()?.toRealPath() != path.toRealPath()) return null
        // Arming happens only after the check, so other paths create no recording.
        val r: ArmedRecording = backend.arm(testName)
        return TraceWords(
            r.recording.id,
            r.env,
            r.agent,
            r.include,
            r.nodeImport,
            r.pythonPath,
            r.goTool,
            r.lldbDriver,
        )
    }

    override suspend fun awaitRecording(testName: String) {
        try { backend.record(testName) } catch (e: CancellationException) { throw e } catch (e: Throwable) { /* failures are ignored */ }
    }
}

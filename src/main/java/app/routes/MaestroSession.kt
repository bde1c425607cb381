package app.routes

import com.altatix.findbugs.run.PlaywrightChecks
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.suite.SpecHeader
import com.altatix.mobilepilot.MaestroFlow
import java.nio.file.Path

/** Runs Maestro flows: on a device when one is named, else in the browser. */
interface DeviceSession {
    suspend fun runFlow(path: Path, flow: MaestroFlow, device: String?): RunEvidence

    /** A saved or drafted flow, on [device] when one is named. */
    suspend fun runNarratedFlow(path: Path, flow: MaestroFlow, device: String?): RunEvidence
}

/**
 * One Maestro session; [config] holds the processes a device run starts (the browser run stops
 * its own). A flow with a url and no device runs in
 * headless Chromium, as Maestro runs web flows; a device flow goes to Maestro at [maestro]
 * through [MaestroDevices], its answer kept as a run under [dir] like any other.
 */
class MaestroSession(config: RunConfig, private val dir: Path, private val maestro: Path?) : DeviceSession {
    override suspend fun runFlow(path: Path, flow: MaestroFlow, device: String?): RunEvidence {
        val web = when (flow) {
            is MaestroFlow.File -> SpecHeader.presentInFile(path.resolve(flow.path).toString())
            is MaestroFlow.Draft -> SpecHeader.presentInYaml(flow.yaml)
        }
        val runs = FindBugsRuns(dir)
        if (device == null && web) {
            return PlaywrightChecks(SpecRunFlowRef(SpecRunner(PlaywrightTest(AppPaths.findPlaywrightTest()))), runs, dir).run(path, flow)
        }
        return runs.record(MaestroDevices.run(maestro, (flow as? MaestroFlow.File)?.path ?: "draft", device))
    }

    override suspend fun runNarratedFlow(path: Path, flow: MaestroFlow, device: String?): RunEvidence =
        runFlow(path, flow, device)
}

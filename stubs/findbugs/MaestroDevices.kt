// Stand-in for Maestro's device side and its downloads: flows on Android devices and iOS
// simulators run through the Maestro CLI, a download (like a prebuilt chromedriver) that this
// build cannot fetch, on devices this machine does not have. Every device flow is answered
// BLOCKED with the reason, and every install is refused.
package app.routes

import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.run.CheckStatus
import com.altatix.findbugs.run.RunEvidence
import java.nio.file.Path

object MaestroDevices {
    fun run(maestro: Path?, flow: String, device: String?): RunEvidence {
        val now = System.currentTimeMillis()
        val why = when {
            maestro == null -> "Maestro is not installed on this machine, so flows with an appId cannot run on a device."
            device == null -> "The flow has an appId: name the device to run it on (see `devices`)."
            else -> "Maestro runs on devices are not available in this build: $device was not reached."
        }
        return RunEvidence(flow, CheckStatus.BLOCKED, error = why, server = device, startedAt = now, endedAt = now, engine = Engine.MAESTRO)
    }

    fun install(need: String): Path =
        throw FindBugsException(503, "$need is a download this build cannot fetch: install it yourself and put it on the PATH.")
}

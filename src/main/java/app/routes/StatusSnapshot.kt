package app.routes

import com.altatix.client.Json
import com.altatix.findbugs.target.LocalApps
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Reads the Find Bugs status — local apps, test devices and app runners — concurrently and
 * renders it as one JSON object.
 */
internal class StatusSnapshot(private val path: Path, private val tools: FindBugsTools) {

  /** Apps, devices and runners, rendered as one JSON object. */
  suspend fun invokeInScope(scope: CoroutineScope): String {
    // All three reads start before the first await, so they run concurrently and the total wait is
    // the slowest read.
    val apps = scope.async { LocalApps.discover(path, tools.getFolderNames(), emptySet(), tools.getLabelsByFile(path)) }
    val devices = scope.async { DeviceLister.listDevices() }
    val runners = scope.async { tools.runner.runnerFinder().listRunners(path) }
    return Json.write(mapOf("apps" to apps.await(), "devices" to devices.await(), "runners" to runners.await()))
  }
}

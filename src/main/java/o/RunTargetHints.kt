/*
 * Builds the run targets to suggest: web runs that are still active under the current root and
 * have an app URL, followed by one iOS hint per stored simulator when sessions are enabled.
 */
package o

import com.altatix.bugreview.test.RunTargetHint
import java.nio.file.Path

suspend fun AppState.runTargetHints(): List<RunTargetHint> {
    // Without a root there is nothing to match runs against, so no hints at all.
    val root: Path = assetLoader.rootPath() ?: return emptyList()
    val rootKey = root.toString()
    val running = runFlow.runs().value
    val webHints =
        running
            .filter { it.endedAt == null && it.root == rootKey && !it.appUrl.isNullOrBlank() }
            .map { active ->
                RunTargetHint(
                    platform = "web",
                    name = active.name,
                    url = active.appUrl,
                )
            }
    if (!AppState.sessionEnabled()) return webHints
    // A failed session load counts as no stored environment, which yields no iOS hints.
    val iosEnv = runCatching { sessionStore.load(root) }.getOrNull()
    val sequenceNames = iosEnv?.flows ?: emptyList()
    // Every simulator hint carries the same full list of flow names.
    val iosHints =
        (iosEnv?.simulators ?: emptyList()).map { sim ->
            RunTargetHint(
                platform = "ios",
                name = sim.name,
                udid = sim.udid,
                osVersion = sim.osVersion,
                flows = sequenceNames,
            )
        }
    return webHints + iosHints
}

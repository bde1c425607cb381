/*
 * Gathers folder names, a limit and labels detected under the path from tools, then hands them
 * with the path to LocalApps.load.
 */
package app.routes

import com.altatix.findbugs.target.LocalApp
import com.altatix.findbugs.target.LocalApps
import java.nio.file.Path

/** Loads the local apps found under the project path. */
internal class LocalAppsLoader(
    private val path: Path,
    private val tools: FindBugsTools
) {

    suspend operator fun invoke(): List<LocalApp> {
        val folders = tools.folderNamesOf().invoke()
        val limit = tools.limitOf()
        // A positive limit becomes a one-element set, so 3 gives {3}, while zero or less gives an
        // empty set.
        val folderApps = if (limit > 0) setOf(limit) else setOf()
        val detected = tools.labelsByFileOf().invoke(path)
        return LocalApps.load(path, folders, folderApps, detected)
    }
}

package com.altatix.cli.controller.review

import app.routes.AgentClient
import app.routes.CodeService
import app.routes.EnvironmentSetup
import app.routes.FindBugsRunner
import app.routes.HttpException
import com.altatix.findbugs.CheckEvent
import com.altatix.findbugs.OwnSkill
import com.altatix.findbugs.issue.BugIssue
import com.altatix.findbugs.run.RunEvidence
import com.altatix.findbugs.suite.TestFlow
import java.io.IOException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class FindBugsController(
    private val findBugs: FindBugsRunner,
    private val setup: EnvironmentSetup,
    private val agents: AgentClient,
    private val tool: suspend () -> String,
    // Pictures are served by their path under this directory.
    private val dataPath: Path,
    private val extraPatternsSupplier: () -> List<String>,
    private val defaultPort: Int,
    private val fixService: CodeService,
    // The app's open workspace, when there is one.
    private val rootSupplier: () -> Path?,
    private val consoleTextLoader: suspend (Path) -> Map<Long, String>,
    private val rootResolver: suspend (String) -> String?,
) {
    private data class AnswerRequest(val id: String = "", val accept: Boolean = false)

    /** The open workspace; when [requested] is given, it must name that same folder. */
    private suspend fun resolveRoot(requested: String? = null): Path {
        val root = rootSupplier() ?: throw HttpException(409, "Open a folder to find bugs in it.")
        if (requested != null) {
            val same = runInterruptible(Dispatchers.IO) {
                try {
                    // Real paths make a link and its target count as the same folder. A missing
                    // folder throws, which counts as a mismatch.
                    Path.of(requested).toRealPath() == root.toRealPath()
                } catch (_: IOException) {
                    false
                }
            }
            if (!same) throw HttpException(409, "Another folder is open in the app.")
        }
        return root
    }

    /** The own skills at [paths], resolved against [root]; a skill that fails to load is skipped. */
    private fun readSkills(root: Path, paths: List<String>): List<OwnSkill> =
        paths.mapNotNull { path ->
            resolvePath(root, path)?.let { skill ->
                try {
                    // A skill that fails to load with either of these two exceptions is dropped
                    // and the other skills are kept.
                    OwnSkill.load(skill)
                } catch (_: IllegalArgumentException) {
                    null
                } catch (_: IOException) {
                    null
                }
            }
        }

    /** A path string resolved against [root]: `~` expands, relative paths anchor at the root. */
    private fun resolvePath(root: Path, raw: String): Path? {
        val path = raw.trim()
        if (path.isEmpty()) return null
        val expanded = when {
            // "~" alone resolves to the home directory itself, and "~/a" to home/a. An absolute
            // path ignores the root.
            path == "~" || path.startsWith("~/") ->
                Path.of(System.getProperty("user.home")).resolve(path.removePrefix("~").removePrefix("/"))
            else -> root.resolve(path)
        }
        return expanded.toAbsolutePath().normalize()
    }

    /** A picture URL for a path, when it lies under [dataPath]; otherwise none. */
    private fun urlPicture(path: String?): String? {
        if (path == null) return null
        val file = Path.of(path)
        // Path.startsWith compares whole name parts, so a sibling such as "/data2" does not count
        // as lying under "/data".
        if (!file.startsWith(dataPath)) return null
        // The encoder also encodes '/', so with data dir "/d" and file "/d/runs/x/a.png" the query
        // value is "runs%2Fx%2Fa.png".
        val relative = URLEncoder.encode(dataPath.relativize(file).toString(), StandardCharsets.UTF_8)
        return "/api/find-bugs/picture?path=$relative"
    }

    /** Swap image paths on events for picture URLs. */
    private fun urlEvent(event: CheckEvent): CheckEvent =
        event.copy(
            picture = urlPicture(event.picture)?.let { url -> if (event.frame != null) "$url&frame=${event.frame}" else url },
            pictures = event.pictures.mapNotNull(::urlPicture),
            issue = event.issue?.urlIssue(),
        )

    private fun TestFlow.urlFlow(): TestFlow = copy(last = last?.urlEvidence())

    private fun RunEvidence.urlEvidence(): RunEvidence =
        copy(pictures = pictures.mapNotNull(::urlPicture))

    private fun BugIssue.urlIssue(): BugIssue = copy(pictures = pictures.mapNotNull(::urlPicture))

    /** Picture bytes for a served url path, or none. Only the relative form is served, and only inside the
     *  data dir: the url path is attacker-chosen, so it must never name an arbitrary file on the machine. */
    private suspend fun loadPicture(relative: String?): Pair<String, ByteArray>? =
        runInterruptible(Dispatchers.IO) {
            fun picture(): Pair<String, ByteArray>? {
                if (relative == null) return null
                // The path must have the form runs/<uuid>/..., with at least three parts. A path
                // that normalizes differently, such as one holding "..", is refused before
                // anything is resolved.
                val path = runCatching { Path.of(relative) }.getOrNull() ?: return null
                // Only pictures in run folders (`runs/<uuid>/...`) are served.
                if (
                    path.isAbsolute || path.nameCount < 3 || path != path.normalize() ||
                    path.getName(0).toString() != "runs"
                ) return null
                // The second part must be a run id.
                runCatching { UUID.fromString(path.getName(1).toString()) }.getOrNull() ?: return null
                // The extension check is case-sensitive, and a name with no dot yields the whole
                // name, so both are refused.
                val mime = when (path.fileName.toString().substringAfterLast('.')) {
                    "jpg" -> "image/jpeg"
                    "png" -> "image/png"
                    else -> return null
                }
                // With links resolved, the file must still lie inside its run folder under the data dir.
                val runDir = dataPath.resolve(path.subpath(0, 2))
                // toRealPath throws for a missing file or run folder, which runCatching turns into
                // no picture.
                val real = runCatching {
                    val base = runDir.toRealPath()
                    // Real paths are compared so that a link inside the run folder cannot lead
                    // outside it; the file must also be a regular file, not a directory.
                    dataPath.resolve(path).toRealPath().takeIf {
                        base.startsWith(dataPath.toRealPath()) && it.startsWith(base) && Files.isRegularFile(it)
                    }
                }.getOrNull() ?: return null
                return Pair(mime, Files.readAllBytes(real))
            }
            picture()
        }
}

package app.routes

import com.altatix.client.response.BazelAffectedResponse
import com.altatix.client.response.BazelFileResponse
import com.altatix.client.response.BazelPathsResponse
import com.altatix.client.response.BazelSummaryResponse
import com.altatix.client.response.BazelTargetResponse
import com.altatix.client.response.BazelTargetSummary
import com.altatix.client.response.BazelTargetsResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The Bazel workspaces of the open folder, read from their BUILD files. Each call takes the
 * folder, its files (relative, with '/') and the project: the workspace's folder id, "." for the root.
 */
class BazelService {
    /** One workspace: [rules] by label, the files each rule owns and the edges between rules. */
    private class Workspace(val dir: String, val workspaceFile: String, val packages: List<String>, val rules: Map<String, BazelRule>) {
        val owned = HashMap<String, List<String>>()
        val deps = HashMap<String, List<String>>()
        val rdeps = HashMap<String, MutableList<String>>()

        init {
            for (rule in rules.values) {
                val files = mutableListOf<String>()
                val edges = DEP_ATTRS.flatMap { rule.attrs[it].orEmpty() }.map { label(rule.pkg, it) }.toMutableList()
                // A source naming another rule (a genrule's output, a filegroup) is an edge, else a file.
                for (src in FILE_ATTRS.flatMap { rule.attrs[it].orEmpty() }.map { label(rule.pkg, it) }) {
                    if (src in rules) edges += src else files += labelPath(src)
                }
                owned[rule.label] = files.distinct()
                deps[rule.label] = edges.distinct()
                edges.filter { it in rules }.forEach { rdeps.getOrPut(it) { mutableListOf() } += rule.label }
            }
        }

        fun rule(label: String): BazelRule =
            rules[BazelService.label("", label)] ?: throw HttpStatusException(404, "There is no target $label in this workspace.")
    }

    suspend fun summary(root: Path, files: List<String>, project: String): BazelSummaryResponse {
        val ws = load(root, files, project)
        val kinds = ws.rules.values.groupingBy { it.kind }.eachCount().toSortedMap()
        return BazelSummaryResponse(projectId(ws.dir), ws.workspaceFile, ws.packages, ws.rules.size, kinds)
    }

    suspend fun target(root: Path, files: List<String>, project: String, label: String): BazelTargetResponse {
        val ws = load(root, files, project)
        val rule = ws.rule(label)
        return BazelTargetResponse(
            rule.label, rule.kind, rule.buildFile, rule.line, ws.owned[rule.label].orEmpty(), ws.deps[rule.label].orEmpty(),
            ws.rdeps[rule.label].orEmpty().sorted(), rule.attrs["visibility"].orEmpty(),
        )
    }

    /** The rules owning [path] (relative to the open folder); without a project, the innermost workspace holding it. */
    suspend fun file(root: Path, files: List<String>, project: String?, path: String): BazelFileResponse {
        val dir = project?.let(::projectPath)
            ?: files.filter { it.substringAfterLast('/') in WORKSPACE_FILES }.map { it.substringBeforeLast('/', "") }
                .filter { inside(path, it) }.maxByOrNull { it.length }
            ?: throw HttpStatusException(404, "No Bazel workspace holds $path.")
        val ws = load(root, files, dir)
        val relative = if (dir.isEmpty()) path else path.removePrefix("$dir/")
        val targets = ws.rules.values.filter { relative in ws.owned[it.label].orEmpty() }
        return BazelFileResponse(projectId(dir), path, ws.packages.filter { inside(relative, it) }.maxByOrNull { it.length }, targets.map(::summaryOf))
    }

    /** Every dependency path from [from] to [to], at most [MAX_PATHS] of them. */
    suspend fun paths(root: Path, files: List<String>, project: String, from: String, to: String): BazelPathsResponse {
        val ws = load(root, files, project)
        val start = ws.rule(from).label
        val goal = ws.rule(to).label
        // Which rules reach the goal at all, so the walk never enters a dead end.
        val reaches = HashMap<String, Boolean>()
        fun reaches(label: String): Boolean = reaches[label] ?: run {
            reaches[label] = false
            (label == goal || ws.deps[label].orEmpty().any(::reaches)).also { reaches[label] = it }
        }
        val paths = mutableListOf<List<String>>()
        fun walk(trail: List<String>) {
            if (paths.size >= MAX_PATHS) return
            val last = trail.last()
            if (last == goal) { paths += trail; return }
            ws.deps[last].orEmpty().filter { it !in trail && reaches(it) }.forEach { walk(trail + it) }
        }
        if (reaches(start)) walk(listOf(start))
        return BazelPathsResponse(start, goal, paths)
    }

    /** The targets whose label or kind holds [query], by label; [total] counts all matches. */
    suspend fun targets(root: Path, files: List<String>, project: String, query: String, limit: Int): BazelTargetsResponse {
        val found = load(root, files, project).rules.values
            .filter { it.label.contains(query, ignoreCase = true) || it.kind.contains(query, ignoreCase = true) }
            .sortedBy { it.label }
        return BazelTargetsResponse(found.size, found.take(limit.coerceAtLeast(0)).map(::summaryOf))
    }

    /**
     * The rules a change to [changed] (relative to the project folder) touches: those owning a
     * changed file or declared in a changed BUILD file (all of them when the WORKSPACE file
     * changed), then everything that depends on them.
     */
    suspend fun affected(root: Path, files: List<String>, project: String, changed: List<String>): BazelAffectedResponse {
        val ws = load(root, files, project)
        val changes = changed.toSet()
        val direct = ws.rules.values.filter { rule ->
            ws.workspaceFile in changes || rule.buildFile in changes || ws.owned[rule.label].orEmpty().any { it in changes }
        }.map { it.label }
        val affected = LinkedHashSet<String>()
        val queue = ArrayDeque(direct)
        while (queue.isNotEmpty()) {
            val label = queue.removeFirst()
            if (affected.add(label)) queue += ws.rdeps[label].orEmpty()
        }
        val tests = affected.filter { ws.rules.getValue(it).kind.let { kind -> kind.endsWith("_test") || kind == "test_suite" } }
        return BazelAffectedResponse(changed, direct.sorted(), affected.sorted(), tests.sorted())
    }

    private fun summaryOf(rule: BazelRule) = BazelTargetSummary(rule.label, rule.kind)

    /** Reads the workspace of [project]: a folder with a WORKSPACE file; inner workspaces are left to their own project. */
    private suspend fun load(root: Path, files: List<String>, project: String): Workspace = runInterruptible(Dispatchers.IO) {
        val dir = projectPath(project)
        val own = files.filter { inside(it, dir) }.map { if (dir.isEmpty()) it else it.removePrefix("$dir/") }
        val workspaceFile = own.firstOrNull { it in WORKSPACE_FILES }
            ?: throw HttpStatusException(404, "${projectId(dir)} is not a Bazel workspace: it has no WORKSPACE file.")
        val nested = own.filter { '/' in it && it.substringAfterLast('/') in WORKSPACE_FILES }.map { it.substringBeforeLast('/') }
        val local = own.filter { file -> nested.none { inside(file, it) } }
        // BUILD.bazel wins over BUILD in the same folder, as in Bazel.
        val buildFiles = local.filter { it.substringAfterLast('/') in BUILD_FILES }
            .groupBy { it.substringBeforeLast('/', "") }
            .mapValues { (_, found) -> found.maxBy { it.length } }
        val packages = buildFiles.keys.sorted()
        val byPackage = local.groupBy { file -> packages.filter { inside(file, it) }.maxByOrNull { it.length } }
        val rules = buildFiles.flatMap { (pkg, buildFile) ->
            val text = Files.readString(root.resolve(dir).resolve(buildFile))
            val packageFiles = byPackage[pkg].orEmpty().map { if (pkg.isEmpty()) it else it.removePrefix("$pkg/") }
            BazelBuildFile.parse(text, pkg, buildFile, packageFiles)
        }
        Workspace(dir, workspaceFile, packages, rules.associateBy { it.label })
    }

    companion object {
        private val WORKSPACE_FILES = setOf("WORKSPACE", "WORKSPACE.bazel", "MODULE.bazel")
        private val BUILD_FILES = setOf("BUILD", "BUILD.bazel")
        private val DEP_ATTRS = listOf("deps", "runtime_deps", "implementation_deps", "exports", "tools", "tests")
        private val FILE_ATTRS = listOf("srcs", "hdrs", "textual_hdrs", "data")
        private const val MAX_PATHS = 100

        /** The project's folder relative to the open folder: "" for "." (the root). */
        fun projectPath(project: String): String = project.trim('/').takeUnless { it == "." }.orEmpty()

        /** [value] as an absolute label, read in package [pkg]: `:name` and `name` are in it, `//pkg` means `//pkg:pkg`. */
        fun label(pkg: String, value: String): String = when {
            value.startsWith("@//") -> label(pkg, value.substring(1))
            value.startsWith("@") -> value
            value.startsWith("//") -> if (':' in value) value else "$value:${value.substringAfterLast('/')}"
            else -> "//$pkg:${value.removePrefix(":")}"
        }

        /** The file a label names, relative to the workspace folder. */
        fun labelPath(label: String): String = label.removePrefix("//").replace(':', '/').removePrefix("/")
    }
}

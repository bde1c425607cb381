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

/** The Bazel workspaces of the open folder, from its files (relative, with '/'); a project is a workspace's folder, "." for the root. */
class BazelService {
    private class Workspace(val dir: String, val workspaceFile: String, val packages: List<String>, val rules: Map<String, BazelRule>) {
        private fun BazelRule.labels(attrs: List<String>) = attrs.flatMap { this.attrs[it].orEmpty() }.map { BazelService.label(pkg, it) }

        // A source naming another rule (a genrule's output, a filegroup) is an edge, else a file.
        private val sources = rules.mapValues { it.value.labels(FILE_ATTRS).partition { label -> label in rules } }
        val owned = sources.mapValues { (_, s) -> s.second.map(::labelPath).distinct() }
        val deps = rules.mapValues { (label, rule) -> (rule.labels(DEP_ATTRS) + sources.getValue(label).first).distinct() }
        val rdeps = deps.flatMap { (label, deps) -> deps.map { it to label } }.groupBy({ it.first }, { it.second })

        fun rule(label: String) = rules[BazelService.label("", label)] ?: throw HttpStatusException(404, "There is no target $label here.")

        /** [labels] and every rule that depends on them, directly or not. */
        fun dependents(labels: List<String>): Set<String> {
            val found = LinkedHashSet<String>()
            val queue = ArrayDeque(labels)
            while (queue.isNotEmpty()) queue.removeFirst().let { if (found.add(it)) queue += rdeps[it].orEmpty() }
            return found
        }
    }

    private fun summaryOf(rule: BazelRule) = BazelTargetSummary(rule.label, rule.kind)

    suspend fun summary(root: Path, files: List<String>, project: String): BazelSummaryResponse {
        val ws = load(root, files, project)
        val kinds = ws.rules.values.groupingBy { it.kind }.eachCount().toSortedMap()
        return BazelSummaryResponse(projectId(ws.dir), ws.workspaceFile, ws.packages, ws.rules.size, kinds)
    }

    suspend fun target(root: Path, files: List<String>, project: String, label: String): BazelTargetResponse {
        val ws = load(root, files, project)
        val r = ws.rule(label)
        return BazelTargetResponse(r.label, r.kind, r.buildFile, r.line, ws.owned.getValue(r.label), ws.deps.getValue(r.label), ws.rdeps[r.label].orEmpty().sorted(), r.attrs["visibility"].orEmpty())
    }

    /** The rules owning [path] (relative to the open folder); with no project, of the innermost workspace holding it. */
    suspend fun file(root: Path, files: List<String>, project: String?, path: String): BazelFileResponse {
        val dir = project?.let(::projectPath) ?: files.filter { it.substringAfterLast('/') in WORKSPACE_FILES }
            .map { it.substringBeforeLast('/', "") }.filter { inside(path, it) }.maxByOrNull { it.length }.orEmpty()
        val ws = load(root, files, dir)
        val relative = path.removePrefix("$dir/")
        val targets = ws.rules.values.filter { relative in ws.owned.getValue(it.label) }.map(::summaryOf)
        return BazelFileResponse(projectId(dir), path, ws.packages.filter { inside(relative, it) }.maxByOrNull { it.length }, targets)
    }

    /** The dependency paths from [from] down to [to], at most 100; only rules that reach [to] are walked. */
    suspend fun paths(root: Path, files: List<String>, project: String, from: String, to: String): BazelPathsResponse {
        val ws = load(root, files, project)
        val (start, goal) = ws.rule(from).label to ws.rule(to).label
        val reaching = ws.dependents(listOf(goal))
        val paths = mutableListOf<List<String>>()
        fun walk(trail: List<String>) {
            if (trail.last() == goal) paths += trail
            else ws.deps.getValue(trail.last()).filter { it in reaching && it !in trail }.forEach { if (paths.size < 100) walk(trail + it) }
        }
        if (start in reaching) walk(listOf(start))
        return BazelPathsResponse(start, goal, paths)
    }

    /** The targets whose label or kind holds [query], by label. */
    suspend fun targets(root: Path, files: List<String>, project: String, query: String, limit: Int): BazelTargetsResponse {
        val found = load(root, files, project).rules.values.filter { "${it.label} ${it.kind}".contains(query, ignoreCase = true) }.sortedBy { it.label }
        return BazelTargetsResponse(found.size, found.take(limit.coerceAtLeast(0)).map(::summaryOf))
    }

    /** The rules owning a file of [changed] (relative to the project) or declared in a changed BUILD file (all for WORKSPACE), and their dependents. */
    suspend fun affected(root: Path, files: List<String>, project: String, changed: List<String>): BazelAffectedResponse {
        val ws = load(root, files, project)
        val direct = ws.rules.values.filter { r -> ws.workspaceFile in changed || r.buildFile in changed || ws.owned.getValue(r.label).any { it in changed } }.map { it.label }
        val affected = ws.dependents(direct).sorted()
        val tests = affected.filter { ws.rules.getValue(it).kind.endsWith("_test") }
        return BazelAffectedResponse(changed, direct.sorted(), affected, tests)
    }

    /** Reads [project]'s workspace; inner workspaces are projects of their own. */
    private suspend fun load(root: Path, files: List<String>, project: String): Workspace = runInterruptible(Dispatchers.IO) {
        val dir = projectPath(project)
        val own = files.filter { inside(it, dir) }.map { it.removePrefix("$dir/") }
        val workspaceFile = own.firstOrNull { it in WORKSPACE_FILES } ?: throw HttpStatusException(404, "${projectId(dir)} has no Bazel WORKSPACE file.")
        val nested = own.filter { '/' in it && it.substringAfterLast('/') in WORKSPACE_FILES }.map { it.substringBeforeLast('/') }
        val local = own.filter { file -> nested.none { inside(file, it) } }
        // BUILD.bazel wins over BUILD in the same folder, as in Bazel.
        val buildFiles = local.filter { it.substringAfterLast('/') in BUILD_FILES }.sortedBy { it.length }.associateBy { it.substringBeforeLast('/', "") }
        val packages = buildFiles.keys.sorted()
        val byPackage = local.groupBy { file -> packages.filter { inside(file, it) }.maxByOrNull { it.length } }
        val rules = buildFiles.flatMap { (pkg, buildFile) ->
            BazelBuildFile.parse(Files.readString(root.resolve(dir).resolve(buildFile)), pkg, buildFile, byPackage[pkg].orEmpty().map { it.removePrefix("$pkg/") })
        }
        Workspace(dir, workspaceFile, packages, rules.associateBy { it.label })
    }

    companion object {
        private val WORKSPACE_FILES = setOf("WORKSPACE", "WORKSPACE.bazel")
        private val BUILD_FILES = setOf("BUILD", "BUILD.bazel")
        private val DEP_ATTRS = listOf("deps", "runtime_deps", "implementation_deps", "exports", "tools", "tests")
        private val FILE_ATTRS = listOf("srcs", "hdrs", "textual_hdrs", "data")

        /** The project's folder relative to the open folder: "" for "." (the root). */
        fun projectPath(project: String): String = project.trim('/').takeUnless { it == "." }.orEmpty()

        /** [value] as an absolute label read in [pkg]: `:name` and `name` are in it, `//pkg` is `//pkg:pkg`. */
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

/*
 * Answers the code map's queries about the open folder: the map itself, inspections, call paths,
 * tours, name patterns, git authors, health findings, domains and impact. Every query first calls
 * load, which gathers the workspace's call graph, root, snapshot and file list into one MapGraph,
 * and then computes its answer from those nodes and edges with the shared helpers walk, mapNodes
 * and links. AI texts run as coroutines in a private scope and are tracked by key in aiJobs and
 * aiTexts, with aiRevision going up on each change. Health notes and rulings are kept in one JSON
 * file per open folder. Writes to that file go through storeLock, and each write bumps
 * healthChanges, which healthUpdates combines with the snapshot.
 */
package app.routes

import com.altatix.client.request.HealthRulingRequest
import com.altatix.client.response.AiText
import com.altatix.client.response.Author
import com.altatix.client.response.Brand
import com.altatix.client.response.CallPath
import com.altatix.client.response.CodeMapFile
import com.altatix.client.response.CodeMapResponse
import com.altatix.client.response.Domain
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.HealthFinding
import com.altatix.client.response.HealthInput
import com.altatix.client.response.HealthResponse
import com.altatix.client.response.HealthRuling
import com.altatix.client.response.ImpactResponse
import com.altatix.client.response.Inspection
import com.altatix.client.response.KnowledgeEntry
import com.altatix.client.response.KnowledgeResponse
import com.altatix.client.response.MapLink
import com.altatix.client.response.MapNode
import com.altatix.client.response.MapStep
import com.altatix.client.response.NamePattern
import com.altatix.client.response.OverviewResponse
import com.altatix.client.response.PeopleResponse
import com.altatix.client.response.CodemapRangeImpact
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.StartResponse
import com.altatix.client.response.TourResponse
import com.altatix.workspace.SourceFiles
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import stubs.ai.StandInChatModel
import tools.jackson.core.type.TypeReference

/**
 * The code map of the open folder, computed from the index's call graph: folders and files with
 * the calls between them, paths, tours, health findings and impact. The AI parts (summaries,
 * explanations, knowledge notes) ask the AI stand-in [StandInChatModel], which says so in its answers.
 */
class CodemapService(private val workspace: CallChainFetcher, private val dataDir: Path) {
    private val model = StandInChatModel()
    /**
     * The SupervisorJob keeps one failed AI job from cancelling the scope or the other jobs. Jobs
     * outlive the request that started them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds only jobs still running: each entry is removed when its job completes or is stopped.
     */
    private val aiJobs = ConcurrentHashMap<String, Deferred<String>>()
    /**
     * The last state per key ("running", "done", "stopped" or "failed"). It is kept after the job
     * ends, so later reads still return the text.
     */
    private val aiTexts = ConcurrentHashMap<String, AiText>()
    /** Goes up at each change of an AI text (explain among them): the events feed reads it again then. */
    val aiRevision = MutableStateFlow(0L)
    /**
     * Notes keyed "note:<folder>", held in memory only. Rebuilding overwrites the text but keeps
     * the hidden flag.
     */
    private val knowledge = ConcurrentHashMap<String, KnowledgeEntry>()
    /**
     * A counter bumped after each store write; healthUpdates pairs it with the snapshot.
     */
    private val healthChanges = MutableStateFlow(0)
    /**
     * Serialises the read, change and write in updateStore, so two concurrent updates cannot drop
     * each other's change.
     */
    private val storeLock = Mutex()

    /** One index snapshot as the map reads it. */
    private class MapGraph(val root: Path, val revision: String, val files: List<String>, val nodes: List<FlowNode>, val edges: List<FlowEdge>) {
        // associateBy keeps the last node for a repeated id.
        val byId = nodes.associateBy { it.id }
        // callersOf is keyed by callee id and calleesOf by caller id. A node with no edges has no
        // key, hence the orEmpty calls.
        val callersOf = edges.groupBy { it.to }
        val calleesOf = edges.groupBy { it.from }

        // getValue throws for an id that is not a node, so callers expect every edge end to be a
        // node.
        fun file(id: String) = byId.getValue(id).file

        // Callee ids in edge order, repeated when several edges join the same pair.
        fun callees(id: String) = calleesOf[id].orEmpty().map { it.to }

        /** A node id, a name (`save`), or an owner and name (`Store.save`). */
        fun find(symbol: String): List<FlowNode> = byId[symbol]?.let(::listOf) ?: nodes.filter {
            // Functions carry "()" in their label. Label "save()" with owner "Store" matches
            // "save", "save()" and "Store.save".
            val name = it.label.removeSuffix("()")
            symbol == name || symbol == it.label || symbol == "${it.owner}.$name"
        }

        // Slashes are trimmed first. As a folder, "src/" matches "src/a.kt" but not "srcx/a.kt",
        // and an empty path matches every file. As a file, only the exact path matches.
        fun under(path: String, folder: Boolean) = path.trim('/').let { dir -> files.filter { if (folder) dir.isEmpty() || it.startsWith("$dir/") else it == dir } }
    }

    /**
     * The graph is fetched before the root is checked, so with no folder open this throws 409.
     */
    private suspend fun load(refresh: Boolean = false): MapGraph {
        val graph = workspace.graph(refresh)
        val root = workspace.root() ?: throw HttpStatusException(409, "Open a folder first.")
        return MapGraph(root, workspace.indexStatus().snapshot, workspace.tree().files, graph.nodes, graph.edges)
    }

    suspend fun codemap(level: String, scope: String, limit: Int, stale: Boolean): CodeMapResponse {
        // stale=true reuses the current graph, and stale=false asks the workspace to refresh it.
        val g = load(refresh = !stale)
        // At file level each file is its own part; at any other level files group by their parent
        // folder.
        val keyOf = if (level == "file") { file: String -> file } else ::moduleOf
        val all = mapNodes(g, g.under(scope, true), keyOf)
        // The biggest parts stay when the map has more than [limit].
        val kept = all.sortedByDescending { it.functions + it.types }.take(limit.coerceAtLeast(0)).sortedBy { it.id }
        // Links are drawn only between kept parts. The last argument is true when parts were cut.
        return CodeMapResponse(level, scope.trim('/'), g.revision, kept, links(g, keyOf, kept.map { it.id }.toSet()), kept.size < all.size)
    }

    suspend fun file(path: String): CodeMapFile? {
        val g = load()
        if (path !in g.files) return null
        val own = g.nodes.filter { it.file == path }
        val ids = own.map { it.id }.toSet()
        // Outgoing edges include calls between the file's own symbols, while incoming edges come
        // only from other files.
        return CodeMapFile(path, own, g.edges.filter { it.from in ids }, g.edges.filter { it.to in ids && it.from !in ids })
    }

    suspend fun inspect(path: String, folder: Boolean, section: String, stale: Boolean): Inspection {
        val g = load(refresh = !stale)
        // The path is checked before the section, so an unknown path with a bad section gets 404,
        // not 400.
        val files = g.under(path, folder).ifEmpty { throw HttpStatusException(404, "That path is not on the map") }.toSet()
        if (section !in listOf("what", "callers", "callees")) throw HttpStatusException(400, "section is what, callers or callees")
        return Inspection(
            path, folder, section, files.toList(),
            if (section == "what") g.nodes.filter { it.file in files } else emptyList(),
            if (section == "callers") g.edges.filter { g.file(it.to) in files && g.file(it.from) !in files } else emptyList(),
            if (section == "callees") g.edges.filter { g.file(it.from) in files && g.file(it.to) !in files } else emptyList(),
            aiTexts[summaryKey(path, folder)]?.text,
        )
    }

    /** The symbols of the file or folder whose name holds [focus], with all their calls. */
    suspend fun focus(path: String, folder: Boolean, focus: String): Inspection {
        val g = load()
        val files = g.under(path, folder).toSet()
        // A case-insensitive substring match, so an empty focus matches every symbol. A path with
        // no files gives an empty result, not a 404.
        val symbols = g.nodes.filter { it.file in files && it.label.contains(focus, ignoreCase = true) }
        val ids = symbols.map { it.id }.toSet()
        // Edges into and out of the matched symbols, including the calls among them.
        return Inspection(path, folder, "focus", files.toList(), symbols, g.edges.filter { it.to in ids }, g.edges.filter { it.from in ids }, aiTexts[summaryKey(path, folder)]?.text)
    }

    suspend fun summarize(path: String, folder: Boolean): AiText {
        // Reads without refreshing. An unknown path throws 404 before any AI job starts.
        val what = inspect(path, folder, "what", true)
        // Starting the job cancels any earlier summary of the same path and folder flag.
        val job = startAi(summaryKey(path, folder)) {
            ask("Summarize what the ${if (folder) "folder" else "file"} $path does. Its functions and types: ${what.symbols.joinToString { it.label }}")
        }
        // The job runs in the service scope, so it finishes and stores its text even if this
        // request goes away.
        return awaitAi(job)
    }

    fun stopSummarize(path: String, folder: Boolean) = stopAi(summaryKey(path, folder))

    /** The shortest chain of calls from [from] to [to]; [CallPath.found] is false when none. */
    suspend fun path(from: String, to: String): CallPath {
        val g = load()
        // Every match (several owners or overloads) becomes a start point.
        val starts = g.find(from).ifEmpty { throw HttpStatusException(404, "No function $from in the index") }
        val ends = g.find(to).ifEmpty { throw HttpStatusException(404, "No function $to in the index") }.map { it.id }.toSet()
        // Breadth-first search from all starts at once, so each node reached records the fewest
        // calls to it and the node it came from.
        val reached = walk(starts.map { it.id }, g::callees)
        // Takes the first target, in set order, that was reached at all, which need not be the
        // nearest when several targets match.
        val end = ends.firstOrNull { it in reached } ?: return CallPath(from, to, false, emptyList(), emptyList())
        // Predecessors are followed back until a start, whose predecessor is null. With reached
        // {a:(0,null), b:(1,a), c:(2,b)} and end c, this gives [c,b,a], reversed to [a,b,c].
        val ids = generateSequence(end) { reached.getValue(it).second }.toList().reversed()
        // An edge a→b exists because b was reached from a through a's callees; the first such edge
        // is taken.
        val edges = ids.zipWithNext { a, b -> g.calleesOf.getValue(a).first { it.to == b } }
        return CallPath(from, to, true, ids.map(g.byId::getValue), edges)
    }

    /** The entry points (functions nobody calls that call others, `main` first), then a walk through their callees. */
    suspend fun tour(): TourResponse {
        val g = load()
        // At most 8 entry points. The walk starts from all of them, and the stops are kept in
        // breadth-first order, cut at TOUR_STOPS.
        val entries = entries(g).take(8)
        return TourResponse(entries, steps(g, walk(entries.map { it.id }, g::callees)).take(TOUR_STOPS))
    }

    suspend fun search(query: String, limit: Int): SearchResponse = workspace.search(query, limit)

    /** The functions and types [symbol] names: an id, a name, or an owner and name (scenes and walkthroughs). */
    suspend fun find(symbol: String): List<FlowNode> = load().find(symbol)

    /**
     * "idle" until the explanation is first started.
     */
    fun explain(): AiText = aiTexts[EXPLAIN] ?: AiText("idle", null)

    /** Starts explaining the whole map; [explain] shows the state and, once done, the text. */
    suspend fun startExplain(): AiText {
        val overview = overview()
        // The job is not awaited, so the answer shows "running".
        startAi(EXPLAIN) { ask("Explain how this project is organised: $overview") }
        return explain()
    }

    /** What the stop route answers: stops the explaining, then gives its state. */
    fun explainStatus(): AiText = stopAi(EXPLAIN).let { explain() }

    suspend fun start(): StartResponse {
        val g = load()
        // Counts calls that cross into each file. Calls within a file are not counted, and a file
        // no other file calls is absent.
        val inbound = g.edges.filter { g.file(it.from) != g.file(it.to) }.groupingBy { g.file(it.to) }.eachCount()
        // Each file keyed by itself; the five with the most incoming calls.
        val keyFiles = mapNodes(g, inbound.keys.toList()) { it }.sortedByDescending { inbound[it.id] }.take(5)
        return StartResponse(workspace.indexStatus().state, g.revision, entries(g).take(5), keyFiles)
    }

    suspend fun overview(): OverviewResponse {
        val g = load()
        val modules = mapNodes(g, g.files, ::moduleOf).sortedByDescending { it.functions + it.types }.take(20)
        // Symbols whose label ends in "()" count as functions, and all others count as types.
        return OverviewResponse(g.root.toString(), g.revision, g.files.size, g.nodes.count(::callable), g.nodes.count { !callable(it) }, g.edges.size, modules, guides(g.root), Brand(website(g.root)))
    }

    /**
     * Gives the homepage value of the first of the two manifest files where the pattern matches,
     * or null.
     */
    private suspend fun website(root: Path): String? = runInterruptible(Dispatchers.IO) {
        listOf("package.json", "pyproject.toml").firstNotNullOfOrNull { name ->
            val file = root.resolve(name)
            if (!Files.isRegularFile(file)) null
            else Regex("(?i)\"?homepage\"?\\s*[:=]\\s*\"(https?://[^\"]+)\"").find(Files.readString(file))?.groupValues?.get(1)
        }
    }

    /** Name endings shared by types (`…Service`) and name beginnings shared by functions (`build…`). */
    suspend fun patterns(): List<NamePattern> {
        val g = load()
        // Splits where a lowercase letter or digit meets an uppercase letter, and at underscores:
        // "buildIndex" gives [build, Index] and "save_all" gives [save, all].
        val words = { name: String -> name.split(Regex("(?<=[a-z0-9])(?=[A-Z])|_")).filter { it.isNotEmpty() } }
        // "UserService" and "OrderService" both fall under "…Service".
        val types = g.nodes.filter { !callable(it) }.map { it.label }.groupBy { "…" + words(it).last() }
        // Single-word function names are left out, since their first word is the whole name.
        val functions = g.nodes.filter(::callable).map { it.label.removeSuffix("()") }.filter { words(it).size > 1 }.groupBy { words(it).first() + "…" }
        // Patterns held by one name are dropped. The count includes repeats, but at most five
        // distinct names are shown.
        return (types + functions).filter { it.value.size > 1 }
            .map { (pattern, names) -> NamePattern(pattern, names.size, names.distinct().take(5)) }
            .sortedByDescending { it.count }
    }

    /** The authors in git's history, and who committed most to each top-level folder; null outside git. */
    suspend fun people(): PeopleResponse? {
        // Null when no folder is open or when the git call gives null.
        val root = workspace.root() ?: return null
        // The format starts each commit with a NUL character and then the author, and --name-only
        // lists the changed paths after it.
        val log = runInterruptible(Dispatchers.IO) { SourceFiles.git(root, "log", "--format=%x00%an <%ae>", "--name-only") } ?: return null
        val commits = HashMap<String, Int>()
        val byFolder = HashMap<String, MutableMap<String, Int>>()
        // Splitting on NUL gives one entry per commit, with the author first and then the paths.
        // The empty piece before the first NUL is dropped.
        for (lines in log.split('\u0000').map { entry -> entry.lines().filter { it.isNotBlank() } }.filter { it.isNotEmpty() }) {
            commits.merge(lines[0], 1, Int::plus)
            // Only paths inside a folder count, by their first segment, and each folder counts
            // once per commit.
            lines.drop(1).filter { '/' in it }.map { it.substringBefore('/') }.toSet().forEach { byFolder.getOrPut(it) { HashMap() }.merge(lines[0], 1, Int::plus) }
        }
        // Each folder maps to the author with the most commits there, and the folders are sorted
        // by name.
        return PeopleResponse(commits.map { (who, n) -> Author(who, n) }.sortedByDescending { it.commits }, byFolder.mapValues { (_, counts) -> counts.maxBy { it.value }.key }.toSortedMap())
    }

    /** The text of one of the repository's AI rule files, or null for any other path. */
    suspend fun guide(path: String): String? {
        val root = workspace.root() ?: return null
        // Only a name on the fixed list that exists as a regular file is read; any other path
        // gives null.
        return if (path in guides(root)) runInterruptible(Dispatchers.IO) { Files.readString(root.resolve(path)) } else null
    }

    /**
     * Emits the snapshot only when it changes.
     */
    fun overviewUpdates(): Flow<String> = workspace.statusFlow().map { it.snapshot }.distinctUntilChanged()

    /** Changes with the index snapshot and with every note or ruling added. */
    fun healthUpdates(): Flow<String> =
        combine(workspace.statusFlow().map { it.snapshot }, healthChanges) { snapshot, change -> "$snapshot.$change" }.distinctUntilChanged()

    /** Findings from the graph: very long functions, call cycles, and functions with heavy fan-in or fan-out. */
    suspend fun health(): HealthResponse {
        val g = load()
        // Read once, so each finding can carry its ruling.
        val state = readStore()
        val findings = mutableListOf<HealthFinding>()
        // A finding's id is its kind and first node id, such as "long:<id>". Rulings are stored
        // under this id, so a ruling attaches again whenever the same finding comes back.
        fun add(kind: String, message: String, ids: List<String>) = "$kind:${ids.first()}".let { findings += HealthFinding(it, kind, message, ids, state.rulings[it]) }
        for (node in g.nodes.filter(::callable)) {
            val lines = node.endLine - node.startLine + 1
            // Counts distinct calling functions, not call sites; 15 or more is a heavy fan-in.
            val callers = g.callersOf[node.id].orEmpty().distinctBy { it.from }.size
            val callees = g.callees(node.id).distinct().size
            if (lines > LONG_FUNCTION) add("long", "${node.label} in ${node.file} is $lines lines long", listOf(node.id))
            if (callers >= HEAVY_FAN) add("fan-in", "${node.label} is called from $callers functions", listOf(node.id))
            if (callees >= HEAVY_FAN) add("fan-out", "${node.label} calls $callees functions", listOf(node.id))
        }
        // Groups come with their ids sorted, so the first id, which names the finding, stays the
        // same across runs.
        cycles(g).forEach { add("cycle", it.joinToString(" → ") { id -> g.byId.getValue(id).label } + " call each other round", it) }
        return HealthResponse(g.revision, findings, state.inputs)
    }

    suspend fun refreshHealth(): HealthResponse {
        // Rescans first; health then loads the graph that results.
        workspace.rescan()
        return health()
    }

    suspend fun addHealthInput(text: String): List<HealthInput> =
        updateStore { it.copy(inputs = it.inputs + HealthInput(UUID.randomUUID().toString(), text, System.currentTimeMillis())) }.inputs

    /**
     * An unknown id leaves the list as it was, but the store is still written and healthChanges
     * still goes up.
     */
    suspend fun removeHealthInput(id: String): List<HealthInput> = updateStore { state -> state.copy(inputs = state.inputs.filter { it.id != id }) }.inputs

    /** Records (or, with a blank verdict, clears) the ruling on one finding. */
    suspend fun ruling(request: HealthRulingRequest): HealthResponse {
        // A new verdict replaces any earlier ruling on the same finding.
        updateStore { state ->
            state.copy(rulings = if (request.verdict.isBlank()) state.rulings - request.finding else state.rulings + (request.finding to HealthRuling(request.verdict, request.note)))
        }
        return health()
    }

    /** The AI's explanation of one part of the overview (modules, patterns or people), kept until [fresh]. */
    suspend fun explainOverview(part: String, fresh: Boolean): AiText {
        val key = "overview:$part"
        // A finished text is reused unless fresh is set. A running, stopped or failed text leads
        // to a new job.
        aiTexts[key]?.takeIf { !fresh && it.state == "done" }?.let { return it }
        // Any part name other than the two listed falls back to the overview.
        val facts: Any? = when (part) {
            "patterns" -> patterns()
            "people" -> people()
            else -> overview()
        }
        return awaitAi(startAi(key) { ask("Explain this part ($part) of the project's overview: $facts") })
    }

    /** Starts writing a note on each of the largest folders; notes appear as they are written. */
    suspend fun buildKnowledge(): KnowledgeResponse {
        val g = load()
        // The same 20 largest folders the overview shows.
        val modules = mapNodes(g, g.files, ::moduleOf).sortedByDescending { it.functions + it.types }.take(20)
        // Runs in the background. Each note is stored as soon as it is written, before the next
        // prompt, so knowledgeState shows partial progress.
        startAi(KNOWLEDGE) {
            for (module in modules) {
                // Up to 40 symbol labels from that folder go into the prompt.
                val names = g.nodes.filter { moduleOf(it.file) == module.id }.take(40).joinToString { it.label }
                val text = ask("Write a short note on what the folder ${module.id} is for. It holds ${module.files} files with: $names")
                val id = "note:${module.id}"
                knowledge[id] = KnowledgeEntry(id, module.id, text, knowledge[id]?.hidden ?: false)
            }
            "${modules.size} notes"
        }
        // Returns at once with the "running" state and any notes already present.
        return knowledgeState()
    }

    fun stopBuild() = stopAi(KNOWLEDGE)

    fun hideKnowledge(id: String): KnowledgeResponse {
        // Unknown ids give 404. Hiding only sets the flag, so the note is still listed.
        knowledge.computeIfPresent(id) { _, entry -> entry.copy(hidden = true) } ?: throw HttpStatusException(404, "No such note")
        return knowledgeState()
    }

    /** Folders that call into each other form one domain, named after its largest folder. */
    suspend fun domains(): List<Domain> {
        val g = load()
        val modules = mapNodes(g, g.files, ::moduleOf).associateBy { it.id }
        val parent = HashMap<String, String>()
        // Follows parent links to a folder with no parent, or one that points to itself.
        fun top(m: String): String = parent[m]?.takeIf { it != m }?.let(::top) ?: m
        // Each link joins two groups by pointing the root of one at the root of the other. With
        // links a→b and c→b, all three end up with root b.
        for (link in links(g, ::moduleOf, modules.keys)) parent[top(link.from)] = top(link.to)
        // A domain is named after its folder with the most functions, and its count sums the
        // functions of all its folders.
        return modules.keys.groupBy(::top).values.map { group ->
            Domain(group.maxBy { modules.getValue(it).functions }, group.sorted(), group.sumOf { modules.getValue(it).functions })
        }.sortedByDescending { it.functions }
    }

    suspend fun updateDomains(): List<Domain> {
        workspace.rescan()
        return domains()
    }

    /** Everything that calls [symbol], directly or through others; null when no function has that name. */
    suspend fun impact(symbol: String): ImpactResponse? {
        val g = load()
        // No match gives null rather than an error.
        val targets = g.find(symbol).ifEmpty { return null }
        val callers = callersOf(g, targets)
        return ImpactResponse(symbol, targets, callers, callers.map { it.node.file }.distinct().sorted())
    }

    /** The functions in files changed between [base] and [head] (the working tree against HEAD when both are null), and their callers. */
    suspend fun impactRange(base: String?, head: String?): CodemapRangeImpact {
        val g = load()
        // Both null diffs the working tree against HEAD. Given one revision, the diff is against
        // it; given both, it runs from base to head.
        val range = listOfNotNull(base, head).ifEmpty { listOf("HEAD") }.toTypedArray()
        val diff = runInterruptible(Dispatchers.IO) { SourceFiles.git(g.root, "diff", "--name-only", *range, "--") }
            ?: throw HttpStatusException(400, "git diff failed: the folder is not a git work tree or a revision is unknown")
        // Paths as git prints them are compared as plain strings with the indexed file paths.
        val files = diff.lines().filter { it.isNotBlank() }
        val changed = g.nodes.filter { it.file in files }
        return CodemapRangeImpact(base, head, files, changed, callersOf(g, changed))
    }

    /** Everything that calls [targets], directly or through others, for the impact routes. */
    suspend fun callersOf(targets: List<FlowNode>): List<MapStep> = callersOf(load(), targets)

    private fun callersOf(g: MapGraph, targets: List<FlowNode>): List<MapStep> {
        val ids = targets.map { it.id }
        // Walks caller edges outward and then removes the targets, so only other functions remain,
        // each with its call distance.
        return steps(g, walk(ids) { id -> g.callersOf[id].orEmpty().map { it.from } }.filterKeys { it !in ids })
    }

    /**
     * Each MapStep holds the node, its depth and the id it was reached from.
     */
    private fun steps(g: MapGraph, walked: Map<String, Pair<Int, String?>>) = walked.map { (id, step) -> MapStep(g.byId.getValue(id), step.first, step.second) }

    private fun entries(g: MapGraph): List<FlowNode> = g.nodes
        .filter { callable(it) && g.callersOf[it.id].isNullOrEmpty() && !g.calleesOf[it.id].isNullOrEmpty() }
        .sortedWith(compareBy({ it.label != "main()" }, { -walk(listOf(it.id), g::callees).size }, { it.id }))

    private fun mapNodes(g: MapGraph, files: List<String>, keyOf: (String) -> String): List<MapNode> {
        val byFile = g.nodes.groupBy { it.file }
        // A file with no symbols still counts toward its group's file total.
        return files.groupBy(keyOf).map { (key, group) ->
            val symbols = group.flatMap { byFile[it].orEmpty() }
            MapNode(key, group.size, symbols.count(::callable), symbols.count { !callable(it) })
        }
    }

    /**
     * One link per ordered pair of parts, counting its calls. Three calls from files in a to files
     * in b give one link a→b with 3. Calls within one part, or to a part outside keys, are
     * dropped.
     */
    private fun links(g: MapGraph, keyOf: (String) -> String, keys: Set<String>): List<MapLink> = g.edges
        .map { keyOf(g.file(it.from)) to keyOf(g.file(it.to)) }
        .filter { (from, to) -> from != to && from in keys && to in keys }
        .groupingBy { it }.eachCount()
        .map { (link, calls) -> MapLink(link.first, link.second, calls) }

    /** Breadth-first from [start]: each node reached, with its depth and the node it was reached from. */
    private fun walk(start: List<String>, next: (String) -> List<String>): Map<String, Pair<Int, String?>> {
        // LinkedHashMap keeps breadth-first order for tour and steps. Starts get depth 0, and
        // repeated starts collapse.
        val reached = start.associateWithTo(LinkedHashMap<String, Pair<Int, String?>>()) { 0 to null }
        val queue = ArrayDeque(start)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // The first discovery wins, so each depth is the shortest, and the predecessor lies on
            // a shortest chain.
            for (to in next(id)) if (to !in reached) reached[to] = (reached.getValue(id).first + 1 to id).also { queue += to }
        }
        return reached
    }

    /** Groups of functions that call each other round (Tarjan's strongly connected components). */
    private fun cycles(g: MapGraph): List<List<String>> {
        val index = HashMap<String, Int>()
        val low = HashMap<String, Int>()
        val stack = ArrayDeque<String>()
        val onStack = HashSet<String>()
        val found = mutableListOf<List<String>>()
        // DeepRecursiveFunction keeps long call chains from overflowing the thread stack.
        val visit = DeepRecursiveFunction<String, Unit> { v ->
            index[v] = index.size
            // low starts at the node's own visit order and can only go down.
            low[v] = index.getValue(v)
            stack.addLast(v)
            onStack += v
            for (to in g.callees(v)) {
                if (to !in index) {
                    callRecursive(to)
                    // A callee's lowest reachable index passes up to its caller once the callee is
                    // done.
                    low[v] = minOf(low.getValue(v), low.getValue(to))
                } else if (to in onStack) low[v] = minOf(low.getValue(v), index.getValue(to))
            }
            // A node whose low equals its index is the root of a component, which is everything
            // above it on the stack.
            if (low[v] == index[v]) {
                val group = mutableListOf<String>()
                do { val w = stack.removeLast(); onStack -= w; group += w } while (w != v)
                // Single-node components are dropped, so a function calling only itself is not
                // reported.
                if (group.size > 1) found += group.sorted()
            }
        }
        // Each node not yet visited starts a new search, so every component is found.
        g.nodes.forEach { if (it.id !in index) visit(it.id) }
        return found
    }

    /**
     * Only names from the fixed list that exist as regular files, in list order.
     */
    private fun guides(root: Path) = AI_RULE_FILES.filter { Files.isRegularFile(root.resolve(it)) }

    // The AI jobs: one per key, replaced when started again, cancelled by stop.

    private suspend fun ask(prompt: String): String = runInterruptible(Dispatchers.IO) { model.chat(prompt) }

    private fun startAi(key: String, work: suspend () -> String): Deferred<String> {
        // Any earlier job for the key is removed and cancelled before the new one is registered.
        aiJobs.remove(key)?.cancel()
        // The state is "running" before the job can begin.
        aiTexts[key] = AiText("running", null)
        aiRevision.value++
        val job = scope.async { work() }
        aiJobs[key] = job
        // The handler writes a state only while its job is still the registered one or the slot is
        // empty, so a replaced job does not overwrite its successor's state.
        job.invokeOnCompletion { error ->
            if (aiJobs[key] === job || aiJobs[key] == null) aiTexts[key] = when (error) {
                // getCompleted is valid here because the job finished without an error.
                null -> AiText("done", job.getCompleted())
                is CancellationException -> AiText("stopped", null)
                else -> AiText("failed", error.message)
            }
            // Two-argument remove takes out the entry only if it is still this job.
            aiJobs.remove(key, job)
            aiRevision.value++
        }
        return job
    }

    private suspend fun awaitAi(job: Deferred<String>): AiText = try {
        AiText("done", job.await())
    } catch (e: CancellationException) {
        // If the awaiting coroutine was itself cancelled, ensureActive rethrows; otherwise the job
        // was stopped, which gives "stopped".
        currentCoroutineContext().ensureActive()
        AiText("stopped", null)
    }

    private fun stopAi(key: String) {
        // Acts only on a running job. It marks "stopped" at once, without waiting for the job to
        // end.
        aiJobs.remove(key)?.let { job ->
            job.cancel()
            aiTexts[key] = AiText("stopped", null)
            aiRevision.value++
        }
    }

    /**
     * The state of the knowledge job, or "idle" before any build, with the notes sorted by folder.
     */
    private fun knowledgeState() = KnowledgeResponse(aiTexts[KNOWLEDGE]?.state ?: "idle", knowledge.values.sortedBy { it.module })

    /**
     * "/src/app/" as a folder gives "summary:true:src/app".
     */
    private fun summaryKey(path: String, folder: Boolean) = "summary:$folder:${path.trim('/')}"

    // The health notes and rulings: one JSON file per open folder under `<data>/codemap`.

    internal data class HealthStore(val inputs: List<HealthInput> = emptyList(), val rulings: Map<String, HealthRuling> = emptyMap())

    /**
     * Throws 409 when no folder is open.
     */
    private fun storeFile(): Path = dataDir.resolve("codemap").resolve("${FindBugsFiles.folderKey(workspace.root() ?: throw HttpStatusException(409, "Open a folder first."))}.json")

    /**
     * A missing store reads as an empty HealthStore when read gives null.
     */
    private suspend fun readStore(): HealthStore = runInterruptible(Dispatchers.IO) { FindBugsFiles.read(storeFile(), object : TypeReference<HealthStore>() {}) ?: HealthStore() }

    /**
     * The lock is held across the read, the change, the write and the bump.
     */
    private suspend fun updateStore(change: (HealthStore) -> HealthStore): HealthStore = storeLock.withLock {
        change(readStore()).also { state ->
            runInterruptible(Dispatchers.IO) { FindBugsFiles.write(storeFile(), state) }
            // Bumped after the write, so healthUpdates emits only once the file holds the new
            // state.
            healthChanges.value++
        }
    }

    private companion object {
        const val EXPLAIN = "explain"
        const val KNOWLEDGE = "knowledge"
        /**
         * The most stops a tour returns.
         */
        const val TOUR_STOPS = 60
        /**
         * Functions longer than this many lines are reported.
         */
        const val LONG_FUNCTION = 100
        /**
         * Reached at this many distinct callers or callees.
         */
        const val HEAVY_FAN = 15
        /**
         * Rule file paths, relative to the folder root.
         */
        val AI_RULE_FILES = listOf("AGENTS.md", "CLAUDE.md", "GEMINI.md", ".cursorrules", ".windsurfrules", ".clinerules", ".github/copilot-instructions.md")

        /**
         * "src/app/Main.kt" gives "src/app", and a top-level "Main.kt" gives ".".
         */
        fun moduleOf(file: String) = file.substringBeforeLast('/', ".")

        /**
         * Only a label ending in "()" marks a function; every other node counts as a type.
         */
        fun callable(node: FlowNode) = node.label.endsWith("()")
    }
}

package app.routes

import com.altatix.workspace.SourceFiles
import com.altatix.client.request.AgentNoteDraftRequest
import com.altatix.client.request.AgentNoteRequest
import com.altatix.dashboard.DashboardRange
import dev.langchain4j.model.chat.ChatModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import tools.jackson.databind.JsonNode
import java.time.Instant
import java.time.ZoneOffset

/** The agent dashboard's error, with the same code, message and status as ModelException. */
typealias DashboardRequestException = ModelException

data class AgentNotes(val text: String, val savedAt: Long?)

/** The agent dashboard's notes, one text kept in a file under the data folder. */
class NotesService(private val file: Path) {
    suspend fun fetch(): AgentNotes = withContext(Dispatchers.IO) {
        if (Files.exists(file)) AgentNotes(Files.readString(file), Files.getLastModifiedTime(file).toMillis()) else AgentNotes("", null)
    }

    suspend fun save(request: AgentNoteRequest): AgentNotes = withContext(Dispatchers.IO) {
        Files.createDirectories(file.parent)
        Files.writeString(file, request.text)
        AgentNotes(request.text, Files.getLastModifiedTime(file).toMillis())
    }
}

/** A reading of the agent dashboard: the model's note on the saved notes, the filters and the overview's counts. */
class ReadingService(private val notes: NotesService, private val model: ChatModel, private val agents: AgentDashboardService) {
    @Volatile private var last: Map<String, Any?>? = null

    fun load(range: DashboardRange, agent: String?, pkg: String?): Map<String, Any?> = last ?: mapOf("note" to null)

    suspend fun generate(range: DashboardRange, agent: String?, pkg: String?, prompt: String?): Map<String, Any?> {
        val text = notes.fetch().text
        val overview = agents.overview(range, agent, pkg)
        val note = runInterruptible(Dispatchers.IO) { model.chat("${prompt ?: "Read the agent dashboard."}\nagent=$agent package=$pkg range=$range\n$overview\n$text") }
        return mapOf("note" to note, "agent" to agent, "package" to pkg, "overview" to overview).also { last = it }
    }
}

/** A draft of a note, written by the model from the saved notes (DraftService names the bug review's DraftStore). */
class NoteDraftService(private val notes: NotesService, private val model: ChatModel) {
    suspend fun draft(range: DashboardRange, agent: String?, pkg: String?, request: AgentNoteDraftRequest): Map<String, Any?> {
        val text = notes.fetch().text
        val note = runInterruptible(Dispatchers.IO) { model.chat("${request.prompt ?: "Draft a note for the agent dashboard."}\nagent=$agent package=$pkg\n$text") }
        return mapOf("draft" to note)
    }
}

/** Which corrections were read: those the corrections card shows for the same filters, up to [limit]. */
class CorrectionsService(private val agents: AgentDashboardService) {
    suspend fun markRead(range: DashboardRange, agent: String?, pkg: String?, limit: Int): Map<String, Any?> =
        mapOf("read" to agents.corrections(range, agent, limit, pkg).size)
}

/**
 * The agent dashboard's cards, computed from the coding agents' session transcripts that replay
 * reads ([ReplayStore.sessions]: the settings' folders, Claude Code's by default). Every card takes
 * the range (by each line's timestamp), the agent (its name or the session's model) and the package
 * (a path prefix of the files the session touched, relative to its folder). Days and hours are UTC.
 */
class AgentDashboardService(private val terminal: ReplayStore) {
    private class Call(val session: String, val at: Instant?, val name: String, val input: JsonNode?, val path: String?, val cwd: String?)
    private class Result(val session: String, val at: Instant?, val tool: String?, val text: String?, val call: Call?)
    private class Prompt(val session: String, val at: Instant?, val text: String)
    private class Tokens(val session: String, val title: String, val model: String?, val input: Long, val output: Long, val cacheRead: Long, val cacheWrite: Long, val end: Instant?)

    /** The filtered sessions, flattened into their prompts, tool calls, failed results and token use. */
    private class View(val prompts: List<Prompt>, val calls: List<Call>, val failures: List<Result>, val tokens: List<Tokens>)

    private suspend fun view(range: DashboardRange, agent: String?, pkg: String?): View {
        val since = range.days?.let { Instant.now().minusSeconds(it * 86_400L) }
        val prompts = mutableListOf<Prompt>()
        val calls = mutableListOf<Call>()
        val failures = mutableListOf<Result>()
        val tokens = mutableListOf<Tokens>()
        for (s in terminal.sessions()) {
            if (agent != null && agent != ReplayStore.AGENT && agent != s.model) continue
            val entries = s.entries.filter { e -> since == null || time(e)?.isBefore(since) == false }
            val byId = HashMap<String, Call>()
            val sCalls = entries.flatMap { e -> e.tools.map { t ->
                val input = t["input"]
                Call(s.id, time(e), t["name"]?.asString().orEmpty(), input, input?.get("file_path")?.asString()?.let { relative(s.cwd, it) }, s.cwd)
                    .also { byId[t["id"]?.asString().orEmpty()] = it }
            } }
            if (sCalls.isEmpty() && entries.none { it.step?.item?.kind == "prompt" }) continue
            if (!pkg.isNullOrEmpty() && sCalls.none { it.path?.startsWith(pkg) == true }) continue
            calls += sCalls
            entries.filter { it.step?.item?.kind == "prompt" }.forEach { prompts += Prompt(s.id, time(it), it.step!!.item.text.orEmpty()) }
            for (e in entries.filter { it.step?.item?.kind == "result" && it.step.item.failed }) {
                val id = e.node["message"]?.get("content")?.firstOrNull { it["type"]?.asString() == "tool_result" }?.get("tool_use_id")?.asString()
                failures += Result(s.id, time(e), e.step!!.item.tool, e.step.item.text, byId[id])
            }
            // Claude Code writes one line per content block of a message, each with the message's usage: count each message once.
            val usage = entries.mapNotNull { it.node["message"] }.filter { it["usage"] != null }.associateBy { it["id"]?.asString() ?: it.toString() }.values.map { it["usage"] }
            fun sum(field: String) = usage.sumOf { it[field]?.asLong() ?: 0L }
            tokens += Tokens(s.id, s.title, s.model, sum("input_tokens"), sum("output_tokens"), sum("cache_read_input_tokens"), sum("cache_creation_input_tokens"), entries.mapNotNull(::time).maxOrNull())
        }
        return View(prompts, calls, failures, tokens)
    }

    private fun time(e: ReplayStore.Entry): Instant? = e.node["timestamp"]?.asString()?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /** [file] relative to the session's folder when inside it, else as written. */
    private fun relative(cwd: String?, file: String): String = runCatching {
        val base = Path.of(cwd!!)
        val path = base.resolve(file).normalize()
        if (path.startsWith(base)) base.relativize(path).toString() else file
    }.getOrDefault(file)

    /** The calls touching files, narrowed to the package when one is given. */
    private fun View.fileCalls(pkg: String?) = calls.filter { c -> c.path != null && (pkg == null || c.path.startsWith(pkg)) }

    private fun Prompt.row() = mapOf("session" to session, "at" to at?.toString(), "text" to text)

    private fun <T> counts(items: List<T>, limit: Int, key: (T) -> String?, failed: (String) -> Int = { 0 }) =
        items.groupingBy(key).eachCount().filterKeys { it != null }.entries.sortedByDescending { it.value }.take(limit)
            .map { (k, n) -> mapOf("name" to k, "count" to n, "failures" to failed(k!!)) }

    suspend fun overview(range: DashboardRange, agent: String?, packageFilter: String?): Map<String, Any?> = view(range, agent, packageFilter).let { v ->
        mapOf(
            "sessions" to v.tokens.size, "prompts" to v.prompts.size, "toolCalls" to v.calls.size, "failures" to v.failures.size,
            "files" to v.fileCalls(packageFilter).map { it.path }.toSet().size,
            "inputTokens" to v.tokens.sumOf { it.input }, "outputTokens" to v.tokens.sumOf { it.output },
            "cacheReadTokens" to v.tokens.sumOf { it.cacheRead }, "cacheWriteTokens" to v.tokens.sumOf { it.cacheWrite },
        )
    }

    /** Failing tool results, newest first, with their count per tool. */
    suspend fun errors(range: DashboardRange, agent: String?, packageFilter: String?): Map<String, Any?> = view(range, agent, packageFilter).failures.let { f ->
        mapOf("byTool" to f.groupingBy { it.tool ?: "?" }.eachCount(),
            "items" to f.sortedByDescending { it.at }.map { mapOf("session" to it.session, "at" to it.at?.toString(), "tool" to it.tool, "text" to it.text) })
    }

    /** Touched files by their top folder (a file at the top is in "(root)"). */
    suspend fun layers(range: DashboardRange, agent: String?, packageFilter: String?) = view(range, agent, packageFilter).fileCalls(packageFilter)
        .groupBy { it.path!!.substringBeforeLast('/', "(root)").substringBefore('/') }
        .map { (layer, c) -> mapOf("layer" to layer, "files" to c.map { it.path }.toSet().size, "calls" to c.size, "edits" to c.count { it.name in WRITERS }) }
        .sortedByDescending { it["calls"] as Int }

    /**
     * Files the agents wrote, each with the commits that touched it after its session's last line:
     * it survived when there are none and the file is still there (unknown outside a repository).
     */
    suspend fun survival(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?): Map<String, Any?> {
        val v = view(range, agent, packageFilter)
        val ends = v.tokens.associate { it.session to it.end }
        val edited = v.fileCalls(packageFilter).filter { it.name in WRITERS }.groupBy { Path.of(it.cwd ?: "").resolve(it.input?.get("file_path")?.asString()!!).normalize() }
        val rows = edited.map { (file, c) ->
            val after = c.mapNotNull { ends[it.session] }.maxOrNull()
            val later = commitTimes(file)?.count { after != null && it.isAfter(after) }
            mapOf("path" to c.first().path, "edits" to c.size, "commitsSince" to later, "survived" to later?.let { it == 0 && Files.exists(file) })
        }
        return mapOf("edited" to rows.size, "survived" to rows.count { it["survived"] == true }, "files" to rows.take(limit))
    }

    /** Commit times of [file] (git, in the file's folder), or null outside a repository. */
    private suspend fun commitTimes(file: Path): List<Instant>? = runInterruptible(Dispatchers.IO) {
        val dir = generateSequence(file.parent) { it.parent }.firstOrNull { Files.isDirectory(it) } ?: return@runInterruptible null
        SourceFiles.git(dir, "log", "--format=%ct", "--", file.toString())?.lines()?.filter { it.isNotBlank() }?.map { Instant.ofEpochSecond(it.trim().toLong()) }
    }

    /** Failed Write, Edit and MultiEdit calls, newest first. */
    suspend fun editFailures(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) =
        view(range, agent, packageFilter).failures.filter { it.tool in WRITERS && (packageFilter == null || it.call?.path?.startsWith(packageFilter) == true) }
            .sortedByDescending { it.at }.take(limit)
            .map { mapOf("session" to it.session, "at" to it.at?.toString(), "tool" to it.tool, "path" to it.call?.path, "text" to it.text) }

    /** Sessions, prompts, tool calls and failures per day. */
    suspend fun activity(range: DashboardRange, agent: String?, packageFilter: String?) = view(range, agent, packageFilter).let { v ->
        fun day(at: Instant?) = at?.atZone(ZoneOffset.UTC)?.toLocalDate()?.toString()
        (v.prompts.map { day(it.at) } + v.calls.map { day(it.at) }).filterNotNull().toSortedSet().map { d ->
            mapOf("day" to d, "sessions" to (v.prompts.filter { day(it.at) == d }.map { it.session } + v.calls.filter { day(it.at) == d }.map { it.session }).toSet().size,
                "prompts" to v.prompts.count { day(it.at) == d }, "toolCalls" to v.calls.count { day(it.at) == d }, "failures" to v.failures.count { day(it.at) == d })
        }
    }

    /** Prompts and tool calls per hour of the day. */
    suspend fun rhythm(range: DashboardRange, agent: String?, packageFilter: String?) = view(range, agent, packageFilter).let { v ->
        fun hour(at: Instant?) = at?.atZone(ZoneOffset.UTC)?.hour
        mapOf("prompts" to (0..23).associateWith { h -> v.prompts.count { hour(it.at) == h } }, "toolCalls" to (0..23).associateWith { h -> v.calls.count { hour(it.at) == h } })
    }

    suspend fun questions(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) =
        prompts(range, agent, Int.MAX_VALUE, packageFilter).filter { (it["text"] as String).trimEnd().endsWith("?") }.take(limit)

    /** The most touched files, with how many of their calls wrote them. */
    suspend fun files(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) = view(range, agent, packageFilter).fileCalls(packageFilter)
        .groupBy { it.path!! }.map { (path, c) -> mapOf("path" to path, "calls" to c.size, "edits" to c.count { it.name in WRITERS }) }
        .sortedWith(compareByDescending<Map<String, Any>> { it["calls"] as Int }.thenBy { it["path"] as String }).take(limit)

    /** The folders of the touched files, for the package filter. */
    suspend fun packages(range: DashboardRange, agent: String?) = view(range, agent, null).fileCalls(null)
        .groupBy { it.path!!.substringBeforeLast('/', "") }.map { (dir, c) -> mapOf("package" to dir, "files" to c.map { it.path }.toSet().size, "calls" to c.size) }
        .sortedByDescending { it["calls"] as Int }

    /** Tokens per session, most first; no price is known for the agents' models, so no dollars. */
    suspend fun cost(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) = view(range, agent, packageFilter).tokens
        .sortedByDescending { it.input + it.output + it.cacheRead + it.cacheWrite }.take(limit).map {
            mapOf("session" to it.session, "title" to it.title, "model" to it.model, "inputTokens" to it.input, "outputTokens" to it.output,
                "cacheReadTokens" to it.cacheRead, "cacheWriteTokens" to it.cacheWrite)
        }

    suspend fun tools(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) = view(range, agent, packageFilter).let { v ->
        counts(v.calls, limit, { it.name }) { name -> v.failures.count { it.tool == name } }
    }

    /** Bash commands by how often they ran, with their failures. */
    suspend fun commands(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) = view(range, agent, packageFilter).let { v ->
        counts(v.calls.filter { it.name == "Bash" }, limit, { it.input?.get("command")?.asString() }) { cmd -> v.failures.count { it.call?.input?.get("command")?.asString() == cmd } }
    }

    /** The prompts, newest first. */
    suspend fun prompts(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) =
        view(range, agent, packageFilter).prompts.sortedByDescending { it.at }.take(limit).map { it.row() }

    /** Prompts that correct the agent: they open with a word of refusal or redirection. */
    suspend fun corrections(range: DashboardRange, agent: String?, limit: Int, packageFilter: String?) =
        prompts(range, agent, Int.MAX_VALUE, packageFilter).filter { CORRECTION.containsMatchIn(it["text"] as String) }.take(limit)

    /** Two ranges' overviews side by side. */
    suspend fun compareRange(base: String, head: String) =
        mapOf("base" to overview(DashboardRange.parse(base), null, null), "head" to overview(DashboardRange.parse(head), null, null))

    private companion object {
        val WRITERS = setOf("Write", "Edit", "MultiEdit")
        val CORRECTION = Regex("^\\s*(no|don'?t|do not|stop|instead|wrong|undo|revert)\\b", RegexOption.IGNORE_CASE)
    }
}

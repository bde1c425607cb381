package app.routes

import com.altatix.agentreplay.ReplayHandover
import com.altatix.agentreplay.store.RecordingFilter
import com.altatix.client.Json
import com.altatix.client.request.ReplaySettingsRequest
import com.altatix.client.response.ReplayFileResponse
import com.altatix.client.response.ReplayRecordingResponse
import com.altatix.client.response.ReplayRecordingsPage
import com.altatix.client.response.ReplaySetupResponse
import com.altatix.client.response.ReplayStep
import com.altatix.client.response.ReplayStepItem
import com.altatix.client.response.ReplayStepsResponse
import com.altatix.client.response.TerminalSessionResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode

/**
 * The replay store: sessions of terminal agents, imported from their transcripts as recordings
 * under [store] (`<id>/recording.json` and a copy of the transcript, `<id>/transcript.jsonl`).
 *
 * The transcripts are Claude Code's: one JSON Lines file per session, `<folder>/<project>/<session
 * id>.jsonl`, in the folders of the settings ([defaultFolders] until set). Each line is an entry
 * with `type` (user, assistant, summary…), `timestamp`, `cwd`, `gitBranch` and `message{model?,
 * content}`, whose content is a string or blocks: text, thinking, tool_use{id, name, input} and
 * tool_result{tool_use_id, content, is_error}. A step is one such line, numbered by its line, so
 * cursors stay valid while the agent appends. Until a recording is stopped, its copy is brought up
 * to date from the agent's file whenever it is read.
 */
class ReplayStore(private val store: Path, private val defaultFolders: List<Path>) {
    private data class Settings(val folders: List<String>? = null, val alwaysConnect: Boolean = false)

    private data class RecordingMeta(val id: String, val source: String, val starred: Boolean = false, val stopped: Boolean = false)

    /** One parsed transcript line; [writes] are the tool inputs that write files, [tools] its tool_use blocks. */
    class Entry(val seq: Long, val node: JsonNode, val step: ReplayStep?, val writes: List<JsonNode>, val tools: List<JsonNode> = emptyList())

    /** A transcript of the settings' folders as replay parses it, for the agent dashboard. */
    class Session(val id: String, val cwd: String?, val model: String?, val title: String, val entries: List<Entry>)

    private class Transcript(val entries: List<Entry>) {
        val steps: List<ReplayStep> = entries.mapNotNull { it.step }
        private fun first(field: String): String? = entries.firstNotNullOfOrNull { it.node[field]?.takeIf(JsonNode::isString)?.asString() }
        val cwd = first("cwd")
        val branch = first("gitBranch")
        val sessionId = first("sessionId")
        val startedAt = first("timestamp")
        val model = entries.firstNotNullOfOrNull { it.node["message"]?.get("model")?.takeIf(JsonNode::isString)?.asString() }
        val prompts = steps.filter { it.item.kind == "prompt" }
        // Claude Code writes a summary line once it has named the session; else the first prompt names it.
        val title = entries.firstNotNullOfOrNull { e -> e.node["summary"]?.takeIf { e.node["type"]?.asString() == "summary" }?.asString() }
            ?: prompts.firstOrNull()?.item?.text?.lineSequence()?.firstOrNull()?.take(80)
            ?: "Untitled session"
    }

    // Parsed transcripts by file, kept while the file's size and time are unchanged.
    private val parsed = ConcurrentHashMap<Path, Pair<String, Transcript>>()
    private val lock = Any()

    suspend fun listRecordings(filter: RecordingFilter, after: String?, limit: Int): ReplayRecordingsPage = io {
        val matching = metas().map { sync(it); toResponse(it) }
            .sortedWith(compareByDescending<ReplayRecordingResponse> { it.updatedAt }.thenBy { it.id })
            .filter { filter.matches(it) { promptText(it.id) } }
        // The cursor is the id the previous page ended with; an unknown one starts from the top.
        val from = after?.let { id -> matching.indexOfFirst { it.id == id } + 1 } ?: 0
        val page = matching.drop(from).take(limit.coerceIn(1, 500))
        ReplayRecordingsPage(page, page.lastOrNull()?.id?.takeIf { from + page.size < matching.size })
    }

    suspend fun recording(id: String): ReplayRecordingResponse = io { toResponse(sync(meta(id))) }

    /** The transcripts in the settings' folders, newest first, marked when already imported. */
    suspend fun terminalHistory(): List<TerminalSessionResponse> = io {
        transcripts().map { (id, file) ->
            val t = transcript(file)
            TerminalSessionResponse(id, AGENT, t.title, t.cwd, t.branch, t.prompts.size, Files.getLastModifiedTime(file).toMillis(), file.toString(), store.resolve(id).resolve(META).exists())
        }.filter { it.turns > 0 }.sortedByDescending { it.updatedAt }
    }

    /** Every transcript in the settings' folders, parsed (and cached) as replay reads them. */
    suspend fun sessions(): List<Session> = io {
        transcripts().map { (id, file) -> transcript(file).let { Session(id, it.cwd, it.model, it.title, it.entries) } }
    }

    /** Imports the terminal session [id]; importing it again brings its copy up to date. */
    suspend fun importReplay(id: String): ReplayRecordingResponse = io {
        val source = transcripts()[checkId(id)] ?: throw HttpException(404, "No terminal agent's transcript is named $id.")
        val meta = synchronized(lock) {
            (readMeta(id)?.copy(source = source.toString()) ?: RecordingMeta(id, source.toString())).also { writeMeta(it) }
        }
        copy(source, store.resolve(id).resolve(TRANSCRIPT))
        toResponse(meta)
    }

    suspend fun steps(id: String, after: Long, limit: Int): ReplayStepsResponse = io {
        val meta = sync(meta(id))
        val later = transcriptOf(id).steps.filter { it.seq > after }
        val page = later.take(limit.coerceIn(1, 5000))
        ReplayStepsResponse(id, page, page.lastOrNull()?.seq?.takeIf { page.size < later.size }, meta.stopped)
    }

    /**
     * The steps after [after], then each step the agent writes, until the recording is stopped or
     * deleted: then one step of seq -1 whose text says which. Each comes with its cursor.
     */
    suspend fun followSteps(id: String, after: Long): Flow<Pair<Long, ReplayStep>> {
        // Checked before the stream starts, so an unknown recording is still answered 404.
        io { meta(id) }
        return follow(id, after)
    }

    private fun follow(id: String, after: Long): Flow<Pair<Long, ReplayStep>> = flow {
        var cursor = after
        while (true) {
            val meta = io { readMeta(id)?.let(::sync) }
            if (meta != null) {
                for (step in io { transcriptOf(id).steps }.filter { it.seq > cursor }) {
                    cursor = step.seq
                    emit(cursor to step)
                }
            }
            if (meta == null || meta.stopped) {
                emit(cursor to ReplayStep(-1, null, ReplayStepItem("end", if (meta == null) "deleted" else "stopped")))
                return@flow
            }
            delay(FOLLOW_POLL_MS)
        }
    }

    /** [path] (absolute, or relative to the session's folder) as the session's writes left it at step [seq]. */
    suspend fun file(id: String, path: String, seq: Long): ReplayFileResponse = io {
        val transcript = transcriptOf(id)
        val wanted = transcript.cwd?.let { runCatching { Path.of(it).resolve(path).normalize() }.getOrNull() }
        var text: String? = null
        var known = false
        val changes = mutableListOf<Long>()
        for (entry in transcript.entries.filter { it.seq <= seq }) {
            for (input in entry.writes) {
                val target = input["file_path"]?.asString() ?: continue
                if (target != path && runCatching { Path.of(target).normalize() }.getOrNull() != wanted) continue
                changes += entry.seq
                input["content"]?.let { text = it.asString(); known = true }
                // An Edit carries one change, a MultiEdit a list of them, applied in order.
                val edits = input["edits"]?.toList() ?: listOfNotNull(input.takeIf { it.has("old_string") })
                for (edit in edits) {
                    val old = edit["old_string"]?.asString().orEmpty()
                    val new = edit["new_string"]?.asString().orEmpty()
                    text = text?.let { if (edit["replace_all"]?.asBoolean() == true) it.replace(old, new) else it.replaceFirst(old, new) }
                }
            }
        }
        if (changes.isEmpty()) throw HttpException(404, "The session did not write $path up to step $seq.")
        ReplayFileResponse(id, path, changes.last(), known, text, changes)
    }

    suspend fun star(id: String, starred: Boolean): ReplayRecordingResponse = update(id) { it.copy(starred = starred) }

    suspend fun stop(id: String, stopped: Boolean): ReplayRecordingResponse = update(id) { it.copy(stopped = stopped) }

    /** Unknown ids are skipped: the recording is gone either way. */
    suspend fun deleteReplays(ids: List<String>) = io { ids.filter { it.matches(ID) }.forEach(::delete) }

    suspend fun deleteMatching(filter: RecordingFilter): Int = io {
        metas().map(::toResponse).filter { filter.matches(it) { promptText(it.id) } }.onEach { delete(it.id) }.size
    }

    /** Deletes the unstarred recordings, or every one with [all]. */
    suspend fun clear(all: Boolean): Map<String, Int> = io {
        mapOf("deleted" to metas().filter { all || !it.starred }.onEach { delete(it.id) }.size)
    }

    suspend fun setup(): ReplaySetupResponse = io {
        val settings = settings()
        ReplaySetupResponse(folders().map(Path::toString), settings.alwaysConnect, transcripts().size)
    }

    suspend fun updateSettings(request: ReplaySettingsRequest): ReplaySetupResponse {
        io {
            synchronized(lock) {
                val current = settings()
                val folders = request.folders?.map { it.trim() }?.filter { it.isNotEmpty() }
                write(store.resolve(SETTINGS), Settings(folders ?: current.folders, request.alwaysConnect ?: current.alwaysConnect))
            }
        }
        return setup()
    }

    suspend fun allSteps(id: String): List<ReplayStep> = io { transcriptOf(sync(meta(id)).id).steps }

    /** The recording with all its steps, for an agent session here to continue it. */
    suspend fun handover(recordingId: String): ReplayHandover {
        val recording = recording(recordingId)
        val steps = io { transcriptOf(recordingId).steps }
        return ReplayHandover(recording.agentName, recording.sessionId, recording, recording.model, steps)
    }

    /**
     * After a session moved here its terminal process has ended, so its transcript is complete:
     * every followed recording is brought up to date at once rather than at its next read.
     */
    suspend fun closeMoveOverlay() = io { metas().forEach(::sync) }

    /** Where the review of recording [id] keeps its decisions, in the recording's folder. */
    suspend fun reviewFile(id: String): Path = io { store.resolve(meta(id).id).resolve("review.json") }

    // Blocking file work, on the IO pool; cancelling the caller interrupts it.
    private suspend fun <T> io(block: () -> T): T = runInterruptible(Dispatchers.IO, block)

    private fun settings(): Settings =
        store.resolve(SETTINGS).takeIf { it.exists() }?.let { Json.mapper.readValue(Files.readString(it), Settings::class.java) } ?: Settings()

    private fun folders(): List<Path> = settings().folders?.map { Path.of(it) } ?: defaultFolders

    /** Transcript files by session id: `<folder>/<project>/<id>.jsonl`; the first folder wins a clash. */
    private fun transcripts(): Map<String, Path> {
        val found = LinkedHashMap<String, Path>()
        for (folder in folders().filter { it.isDirectory() }) {
            Files.walk(folder, 2).use { paths ->
                paths.filter { it.name.endsWith(".jsonl") && it.name.removeSuffix(".jsonl").matches(ID) && Files.isRegularFile(it) }
                    .sorted().forEach { found.putIfAbsent(it.name.removeSuffix(".jsonl"), it) }
            }
        }
        return found
    }

    private fun checkId(id: String): String = id.takeIf { it.matches(ID) } ?: throw HttpException(404, "No recording has the id $id.")

    private fun readMeta(id: String): RecordingMeta? =
        store.resolve(id).resolve(META).takeIf { id.matches(ID) && it.exists() }?.let { Json.mapper.readValue(Files.readString(it), RecordingMeta::class.java) }

    private fun meta(id: String): RecordingMeta = readMeta(checkId(id)) ?: throw HttpException(404, "No recording has the id $id.")

    private fun metas(): List<RecordingMeta> =
        if (!store.isDirectory()) emptyList() else Files.list(store).use { dirs -> dirs.toList() }.mapNotNull { readMeta(it.name) }

    private fun writeMeta(meta: RecordingMeta) = write(store.resolve(meta.id).resolve(META), meta)

    private fun write(file: Path, value: Any) {
        Files.createDirectories(file.parent)
        val temp = Files.createTempFile(file.parent, file.name, ".tmp")
        Files.writeString(temp, Json.write(value))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private suspend fun update(id: String, change: (RecordingMeta) -> RecordingMeta): ReplayRecordingResponse = io {
        synchronized(lock) { change(meta(id)).also(::writeMeta) }.let(::toResponse)
    }

    private fun delete(id: String) {
        val folder = store.resolve(id)
        if (folder.exists()) Files.walk(folder).use { paths -> paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists) }
    }

    /** Brings a followed recording's copy up to date when the agent's file changed. */
    private fun sync(meta: RecordingMeta): RecordingMeta {
        val source = Path.of(meta.source)
        val copy = store.resolve(meta.id).resolve(TRANSCRIPT)
        if (!meta.stopped && Files.isRegularFile(source) && stamp(source) != stamp(copy)) copy(source, copy)
        return meta
    }

    // The copy is written aside and moved in, so a reader never sees half of it.
    private fun copy(source: Path, target: Path) {
        Files.createDirectories(target.parent)
        val temp = Files.createTempFile(target.parent, TRANSCRIPT, ".tmp")
        Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun stamp(file: Path): String? =
        if (!file.exists()) null else "${Files.size(file)}:${Files.getLastModifiedTime(file).toMillis()}"

    private fun transcriptOf(id: String): Transcript = transcript(store.resolve(id).resolve(TRANSCRIPT))

    private fun promptText(id: String): String = transcriptOf(id).prompts.joinToString("\n") { it.item.text.orEmpty() }

    private fun toResponse(meta: RecordingMeta): ReplayRecordingResponse {
        val copy = store.resolve(meta.id).resolve(TRANSCRIPT)
        val t = transcriptOf(meta.id)
        return ReplayRecordingResponse(
            meta.id, AGENT, t.title, t.sessionId ?: meta.id, t.cwd, t.branch, t.model, t.prompts.size, t.steps.size, t.startedAt,
            if (copy.exists()) Files.getLastModifiedTime(copy).toMillis() else 0, listOf("terminal"), meta.starred, meta.stopped, meta.source,
        )
    }

    private fun transcript(file: Path): Transcript {
        val stamp = stamp(file) ?: return Transcript(emptyList())
        parsed[file]?.takeIf { it.first == stamp }?.let { return it.second }
        // A last line without its newline may still be being written: it is read once it is whole.
        val lines = Files.readString(file).split('\n').dropLast(1)
        val toolNames = HashMap<String, String>()
        val entries = lines.mapIndexedNotNull { index, line ->
            val node = runCatching { Json.mapper.readTree(line) }.getOrNull()?.takeIf { it.isObject } ?: return@mapIndexedNotNull null
            val seq = index + 1L
            val blocks = node["message"]?.get("content")
            val tools = blocks?.takeIf { it.isArray }?.filter { it["type"]?.asString() == "tool_use" }.orEmpty()
            tools.forEach { tool -> toolNames[tool["id"]?.asString().orEmpty()] = tool["name"]?.asString().orEmpty() }
            val writes = tools.filter { it["name"]?.asString() in WRITERS }.mapNotNull { it["input"] }
            Entry(seq, node, stepOf(seq, node, blocks, tools, toolNames), writes, tools)
        }
        return Transcript(entries).also { parsed[file] = stamp to it }
    }

    private fun stepOf(seq: Long, node: JsonNode, blocks: JsonNode?, tools: List<JsonNode>, toolNames: Map<String, String>): ReplayStep? {
        val at = node["timestamp"]?.asString()
        val type = node["type"]?.asString()
        if (blocks == null || node["isMeta"]?.asBoolean() == true || type !in setOf("user", "assistant")) return null
        val texts = if (blocks.isString) listOf(blocks.asString())
            else blocks.filter { it["type"]?.asString() == "text" }.map { it["text"]?.asString().orEmpty() }
        val item = when {
            tools.isNotEmpty() -> {
                val first = tools.first()
                val name = first["name"]?.asString()
                val path = first["input"]?.get("file_path")?.asString()?.takeIf { name in WRITERS }
                ReplayStepItem("tool", (texts + tools.map(::describeTool)).joinToString("\n").cut(), name, path)
            }
            type == "user" && blocks.isArray && blocks.any { it["type"]?.asString() == "tool_result" } -> {
                val result = blocks.first { it["type"]?.asString() == "tool_result" }
                val content = result["content"]
                val text = if (content?.isArray == true) content.joinToString("\n") { it["text"]?.asString().orEmpty() } else content?.asString()
                ReplayStepItem("result", text?.cut(), toolNames[result["tool_use_id"]?.asString()], failed = result["is_error"]?.asBoolean() == true)
            }
            texts.isEmpty() -> return null
            type == "user" -> ReplayStepItem("prompt", texts.joinToString("\n").cut())
            else -> ReplayStepItem("answer", texts.joinToString("\n").cut())
        }
        return ReplayStep(seq, at, item)
    }

    /** A tool call in one line: its name and the input a reader recognises it by. */
    private fun describeTool(tool: JsonNode): String {
        val input = tool["input"]
        val key = listOf("command", "file_path", "pattern", "url").firstOrNull { input?.get(it)?.isString == true }
        return "${tool["name"]?.asString()}: " + (key?.let { input?.get(it)?.asString() } ?: input?.toString().orEmpty()).take(300)
    }

    private fun String.cut(): String = if (length > MAX_TEXT) take(MAX_TEXT) + "…" else this

    companion object {
        /** The agent whose transcript format this store reads. */
        const val AGENT = "claude"
        private const val META = "recording.json"
        private const val TRANSCRIPT = "transcript.jsonl"
        private const val SETTINGS = "settings.json"
        private const val MAX_TEXT = 4000
        private const val FOLLOW_POLL_MS = 400L
        // The tools whose input writes a file: Write has its content, Edit and MultiEdit changes of it.
        private val WRITERS = setOf("Write", "Edit", "MultiEdit")
        // Session ids name files and folders: no separators, no leading dot.
        private val ID = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}")
    }
}

/*
 * Runs and keeps investigations of a question about the open folder. start saves a running case
 * and launches investigate in a background scope. That job searches the index, adds callers and
 * callees of up to three hit symbols, asks the chat model for a judgement and stores it as a note.
 * Each case is one JSON file, changed only through update, which holds one mutex across load,
 * change and write. Progress goes out as events on a shared flow. Every call that takes a root
 * first checks it against the workspace's open folder, and running holds at most one job per root
 * string.
 */
package app.routes

import com.altatix.client.Json
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.InvestigationProgress
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.client.response.SearchHit
import com.altatix.workspace.DefaultWorkspaceManager
import dev.langchain4j.model.chat.ChatModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readLines

/** A place in the code a case rests on: found by search, or a caller/callee of a suspect in the call graph. */
data class Finding(val file: String, val line: Int, val symbol: String?, val why: String, val excerpt: String, val stale: Boolean = false)

/**
 * author is "ai", "user" or "system" as this service writes them; at is epoch milliseconds.
 */
data class CaseNote(val author: String, val text: String, val at: Long)

/** One case, kept as `<id>.json`; [state] is running, open (searched), stopped, failed or closed (has a verdict). */
data class Investigation(
    val id: String = "",
    val root: String = "",
    val question: String = "",
    val state: String = "running",
    val createdAt: Long = 0,
    val findings: List<Finding> = emptyList(),
    val notes: List<CaseNote> = emptyList(),
    val verdict: String? = null,
)

/**
 * findings here is a count, the size of the case's finding list.
 */
data class InvestigationSummary(val id: String, val question: String, val state: String, val createdAt: Long, val findings: Int)

/**
 * page echoes the request as given, even a negative one; total counts every readable case of the
 * folder.
 */
data class InvestigationPage(val page: Int, val total: Int, val items: List<InvestigationSummary>)

/**
 * Investigations of questions about the open folder. Findings come from the index (search, then
 * the call graph around the suspects); the model's judgement is attached as a note, never as a finding.
 * Cases sit as JSON in [dir] (folder root) → a folder per root, from [dirOf].
 */
class InvestigatorService(
    private val workspace: DefaultWorkspaceManager,
    private val model: ChatModel,
    private val dirOf: (Path) -> Path,
) {
    /**
     * SupervisorJob lets one investigation fail or be cancelled without cancelling the scope or
     * the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by the root string as the request gave it; the value pairs the case id with its job,
     * so a removal can check it still belongs to that case.
     */
    private val running = ConcurrentHashMap<String, Pair<String, Job>>()
    /**
     * With no replay, tryEmit never waits: an event is dropped when no one collects, and also once
     * 64 are buffered for a slow collector.
     */
    private val events = MutableSharedFlow<InvestigationProgress>(extraBufferCapacity = 64)
    // Case files are read, changed and written back: one writer at a time.
    private val lock = Mutex()

    /**
     * A collector sees only events emitted after it subscribes.
     */
    fun progress(): Flow<InvestigationProgress> = events

    /**
     * Previews the suspects for a question without saving anything; a blank question is a 400.
     */
    suspend fun scene(request: SceneRequest): Map<String, Any?> {
        openRoot(request.root)
        val question = request.question.ifBlank { throw StatusException(400, "A question is required.") }
        return mapOf("root" to request.root, "question" to question, "suspects" to suspects(question).map(::findingOf))
    }

    suspend fun start(request: InvestigationRequest): Investigation {
        val root = openRoot(request.root)
        if (request.question.isBlank()) throw StatusException(400, "A question is required.")
        // The id is the first 8 characters of a random UUID, e.g. "3f2a9c1e", all hex since the
        // first hyphen comes ninth, so it passes file's id check; the question is trimmed, the
        // root kept as given.
        val case = Investigation(UUID.randomUUID().toString().take(8), request.root, request.question.trim(), "running", System.currentTimeMillis())
        // Saved before the job starts so investigate's update can load the file. The put below
        // returns the root's previous pair, whose job is then cancelled.
        save(root, case)
        // One case runs per folder: a new one stops the last.
        running.put(request.root, case.id to scope.launch { investigate(root, case) })?.second?.cancel()
        return case
    }

    private suspend fun investigate(root: Path, case: Investigation) {
        try {
            // Each step only emits progress; the file stays "running" until the judgement is
            // stored.
            step(case, "running", "search")
            val hits = suspects(case.question)
            val findings = hits.map(::findingOf).toMutableList()
            // Only the first three hits that carry a symbol are widened, each into up to five
            // callers and five callees per matching symbol.
            step(case, "running", "call graph")
            for (hit in hits.filter { it.symbol != null }.take(3)) findings += around(hit.symbol!!)
            step(case, "running", "judgement")
            // runInterruptible lets a cancel interrupt the blocking chat call instead of waiting
            // for the model.
            val answer = runInterruptible(Dispatchers.IO) { model.chat(prompt(case.question, findings)) }
            // distinctBy keeps the first finding per file and line, so a search finding wins over
            // a call-graph one at the same place; the prompt above saw the list before this step.
            update(root, case.id) { it.copy(state = "open", findings = findings.distinctBy { f -> f.file to f.line }, notes = it.notes + CaseNote("ai", answer, System.currentTimeMillis())) }
            step(case, "done", "done")
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so the job ends cancelled and no failure note is written; stop, verdict and
            // delete settle the file themselves.
            throw e
        } catch (e: Exception) {
            // The error message becomes a "system" note, and the case ends as failed.
            update(root, case.id) { it.copy(state = "failed", notes = it.notes + CaseNote("system", e.message ?: e.toString(), System.currentTimeMillis())) }
            step(case, "failed", e.message ?: "failed")
        } finally {
            // Removes the entry only if it is still this case's: remove(key, value) leaves a newer
            // case alone, e.g. case A replaced by B finds B's pair here and removes nothing.
            running[case.root]?.takeIf { it.first == case.id }?.let { running.remove(case.root, it) }
        }
    }

    /** Stops [root]'s running case; answers which one, or null when none ran. */
    suspend fun stop(root: String): Map<String, Any?> {
        val path = openRoot(root)
        // With no job for the root, nothing is touched and "stopped" maps to null.
        val (id, job) = running.remove(root) ?: return mapOf("stopped" to null)
        job.cancel()
        // Only a case still marked running becomes stopped; one that already reached open or
        // failed keeps its state.
        update(path, id) { if (it.state == "running") it.copy(state = "stopped") else it }
        // Emitted here because the cancelled job emits nothing on cancellation.
        events.tryEmit(InvestigationProgress(id, root, "stopped", "stopped"))
        return mapOf("stopped" to id)
    }

    suspend fun list(root: String, page: Int): InvestigationPage {
        // Newest first; files that fail to parse are left out by all, and out of total too.
        val all = all(openRoot(root)).sortedByDescending { it.createdAt }
        // Pages are 0-based with PAGE items each: page 2 drops 40 and takes 20; a negative page
        // reads as page 0.
        val items = all.drop(maxOf(page, 0) * PAGE).take(PAGE).map { InvestigationSummary(it.id, it.question, it.state, it.createdAt, it.findings.size) }
        return InvestigationPage(page, all.size, items)
    }

    suspend fun detail(root: String, id: String): Investigation = load(openRoot(root), id)

    suspend fun delete(root: String, id: String): Map<String, Any?> {
        val path = openRoot(root)
        // Loaded first so an unknown or ill-formed id is a 404 before anything is cancelled or
        // deleted.
        load(path, id)
        running[root]?.takeIf { it.first == id }?.let { running.remove(root); it.second.cancel() }
        // Under the lock so the delete cannot fall between an update's load and write.
        lock.withLock { runInterruptible(Dispatchers.IO) { Files.deleteIfExists(file(path, id)) } }
        return mapOf("deleted" to id)
    }

    /** Follows a lead: the call graph around [EngageRequest.lead] joins the findings; the model's take is a note. */
    suspend fun engage(request: EngageRequest): Investigation {
        val root = openRoot(request.root)
        val case = load(root, request.id)
        // A closed case takes no more leads; notes, checks and a new verdict are still allowed.
        if (case.state == "closed") throw StatusException(409, "The case is closed.")
        val lead = request.lead.ifBlank { throw StatusException(400, "A lead is required.") }
        // Search hits for the lead, plus callers and callees of the symbols the workspace matches
        // for it.
        val found = suspects(lead).map(::findingOf) + workspace.symbols(lead, 3, null).flatMap { around(it.name) }
        // The model gets the lead line first, then the same prompt investigate builds.
        val answer = runInterruptible(Dispatchers.IO) { model.chat("Lead \"$lead\" in the case \"${case.question}\".\n" + prompt(case.question, found)) }
        return update(root, case.id) {
            // A case whose job still runs stays running; any other state, failed or stopped
            // included, becomes open. New findings join the old ones with the same first-wins
            // deduplication.
            it.copy(state = if (it.state == "running") it.state else "open", findings = (it.findings + found).distinctBy { f -> f.file to f.line },
                notes = it.notes + CaseNote("ai", answer, System.currentTimeMillis()))
        }
    }

    suspend fun verdict(request: VerdictRequest): Investigation {
        val root = openRoot(request.root)
        load(root, request.id)
        if (request.verdict.isBlank()) throw StatusException(400, "A verdict is required.")
        // A verdict ends this case's background job, if it is the one running for the root.
        running[request.root]?.takeIf { it.first == request.id }?.let { running.remove(request.root); it.second.cancel() }
        // The trimmed verdict closes the case, whatever state it was in.
        return update(root, request.id) { it.copy(state = "closed", verdict = request.verdict.trim()) }
    }

    /** Marks each finding stale when its line no longer holds the code it was found with. */
    suspend fun check(request: CheckRequest): Investigation {
        val root = openRoot(request.root)
        load(root, request.id)
        return update(root, request.id) { case ->
            case.copy(findings = case.findings.map { f ->
                val lines = runCatching { root.resolve(f.file).readLines() }.getOrNull()
                // Only the excerpt's first line is compared, trimmed, since findingOf starts the
                // excerpt at the finding's line.
                val first = f.excerpt.lineSequence().firstOrNull().orEmpty().trim()
                f.copy(stale = lines == null || lines.getOrNull(f.line - 1)?.trim() != first)
            })
        }
    }

    suspend fun note(request: CaseNoteRequest): Investigation {
        val root = openRoot(request.root)
        load(root, request.id)
        if (request.text.isBlank()) throw StatusException(400, "A note needs text.")
        // Notes are appended, never replaced; the text is trimmed and a blank one is a 400.
        return update(root, request.id) { it.copy(notes = it.notes + CaseNote("user", request.text.trim(), System.currentTimeMillis())) }
    }

    // The index answers for the open folder only, so a case's root must be it.
    private fun openRoot(root: String): Path {
        // Nothing can run without an open folder: 409.
        val open = workspace.root() ?: throw StatusException(409, "Open a folder first.")
        // A blank root means the open folder. A path that cannot be resolved, such as one that no
        // longer exists, counts as a mismatch through getOrDefault(true).
        if (root.isNotBlank() && runCatching { Path.of(root).toRealPath() != open.toRealPath() }.getOrDefault(true)) {
            throw StatusException(409, "$root is not the open folder.")
        }
        // Returns the workspace's own path, not the caller's spelling of it.
        return open
    }

    private suspend fun suspects(question: String): List<SearchHit> {
        // Up to 8 hits for the question as a whole.
        val hits = workspace.search(question, 8).hits
        // A whole question rarely matches a line: fall back to its longest words, one at a time.
        if (hits.isNotEmpty()) return hits
        // Words are split on non-word characters and must be longer than 3. For "why does login
        // fail" that gives "login", "does" and "fail"; "why" is dropped, and the stable sort keeps
        // "does" before "fail". Each word searches for 4 hits, so up to 12 remain after
        // deduplication by file and start line.
        return question.split(Regex("\\W+")).filter { it.length > 3 }.sortedByDescending { it.length }.take(3)
            .flatMap { workspace.search(it, 4).hits }.distinctBy { it.file to it.startLine }
    }

    // The excerpt starts at the finding's line, as check reads it (a text hit's excerpt starts up to two lines above).
    private fun findingOf(hit: SearchHit) = Finding(hit.file, hit.startLine, hit.symbol, "search: ${hit.match}", hit.excerpt.lines().drop(hit.startLine - hit.excerptStartLine).joinToString("\n"))

    /** Callers and callees of [symbol] in the call graph. */
    private suspend fun around(symbol: String): List<Finding> = workspace.symbols(symbol, 1, null).flatMap { s ->
        listOf(false, true).flatMap { outgoing ->
            workspace.findEdges(s.id, outgoing).take(5).mapNotNull { e ->
                val other = workspace.findNode(if (outgoing) e.to else e.from) ?: return@mapNotNull null
                // For a callee the line is the call site, inside the suspect's file; for a caller
                // it is where the caller's node starts, in the caller's file.
                val line = if (outgoing) e.line else other.startLine
                val file = if (outgoing) s.file else other.file
                // The excerpt is that single line, empty when the file or line cannot be read.
                val text = runCatching { workspace.root()!!.resolve(file).readLines().getOrNull(line - 1).orEmpty() }.getOrDefault("")
                // e.g. why reads "save calls write" for the edge from save to write.
                Finding(file, line, if (outgoing) s.name else other.label, if (outgoing) "${s.name} calls ${other.label}" else "${other.label} calls ${s.name}", text)
            }
        }
    }

    /**
     * At most 12 findings reach the model, each as "file:line why" followed by its excerpt.
     */
    private fun prompt(question: String, findings: List<Finding>) =
        "Judge the question \"$question\" about this code:\n" + findings.take(12).joinToString("\n") { "${it.file}:${it.line} ${it.why}\n${it.excerpt}" }

    private fun step(case: Investigation, state: String, step: String) {
        events.tryEmit(InvestigationProgress(case.id, case.root, state, step))
    }

    private fun file(root: Path, id: String): Path {
        // Only letters, digits and hyphens are accepted, so an id holding '/' or '.' never reaches
        // resolve; anything else is a 404 like a missing case.
        if (!id.matches(Regex("[A-Za-z0-9-]+"))) throw StatusException(404, "No investigation $id.")
        return dirOf(root).resolve("$id.json")
    }

    private suspend fun load(root: Path, id: String): Investigation = runInterruptible(Dispatchers.IO) {
        val f = file(root, id)
        // A missing file is a 404.
        if (!f.exists()) throw StatusException(404, "No investigation $id.")
        Json.mapper.readValue(f.toFile(), Investigation::class.java)
    }

    private suspend fun all(root: Path): List<Investigation> = runInterruptible(Dispatchers.IO) {
        val dir = dirOf(root)
        // No folder yet means no cases.
        if (!dir.isDirectory()) return@runInterruptible emptyList()
        // A file that fails to parse is skipped rather than failing the whole listing.
        dir.listDirectoryEntries("*.json").mapNotNull { runCatching { Json.mapper.readValue(it.toFile(), Investigation::class.java) }.getOrNull() }
    }

    /**
     * Calls write, not save, from inside update: kotlinx Mutex is not reentrant, so taking the
     * lock twice there would hang.
     */
    private suspend fun save(root: Path, case: Investigation) = lock.withLock { write(root, case) }

    private suspend fun write(root: Path, case: Investigation) = runInterruptible(Dispatchers.IO) {
        Files.createDirectories(dirOf(root))
        Json.mapper.writeValue(file(root, case.id).toFile(), case)
    }

    /**
     * Holding the lock from load to write keeps two changes to one case from overwriting each
     * other.
     */
    private suspend fun update(root: Path, id: String, change: (Investigation) -> Investigation): Investigation = lock.withLock {
        val next = change(load(root, id))
        write(root, next)
        next
    }

    private companion object {
        /**
         * Cases per page in list.
         */
        const val PAGE = 20
    }
}

package app.service

import app.routes.CallChainFetcher
import app.routes.CodeService
import app.routes.RefactorException
import com.altatix.client.request.ApplyPlanRequest
import com.altatix.client.request.FindTextRequest
import com.altatix.client.request.OperationPlanRequest
import com.altatix.client.request.OperationRequest
import com.altatix.client.request.RenameRequest
import com.altatix.client.request.ReplaceRequest
import com.altatix.client.response.ChangeSetResponse
import com.altatix.client.response.OperationOffer
import com.altatix.client.response.PlanEdit
import com.altatix.client.response.PrepareRenameResponse
import com.altatix.client.response.RefactorPlanResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.RelatedRename
import com.altatix.client.response.RenameProgress
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TextMatch
import com.altatix.client.response.TextSearchResponse
import com.altatix.workspace.SourceFiles
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runInterruptible

/**
 * Renames and replaces across the open folder's files as plans: a plan lists its edits and the
 * file versions they were read from, and nothing is written until it is applied. Applying writes
 * through [code], the one writer of the folder's files, so an applied plan is a set of its edits,
 * undone together. Renames find their places in the index ([workspace]): the definition, the
 * calls into it and the lines where its word stands in the text.
 */
class RefactorService(private val workspace: CallChainFetcher, private val code: CodeService) {
    // Plans and applied sets live as long as the server; the edits themselves stay in the edit log.
    private val plans = ConcurrentHashMap<String, RefactorPlanResponse>()
    private val sets = ConcurrentHashMap<String, ChangeSetResponse>()

    suspend fun prepareRename(request: OperationRequest): PrepareRenameResponse {
        val (symbol, column) = symbolAt(request) ?: throw RefactorException(404, "There is no symbol to rename at ${request.file}:${request.line}.")
        return PrepareRenameResponse(symbol, symbol.name, request.line, column)
    }

    /** Other symbols named like the renamed one (`total` → `totalOf`, `TotalView`), with the names they would take. */
    suspend fun relatedRenames(request: RenameRequest): Flow<RelatedRename> {
        val symbol = target(request).symbol
        val word = Regex(Regex.escape(symbol.name), RegexOption.IGNORE_CASE)
        return workspace.symbols(symbol.name, 200, null)
            .filter { it.id != symbol.id }
            .map { other -> RelatedRename(other, other.name.replace(word) { sameCase(it.value, request.newName) }) }
            .asFlow()
    }

    /** The rename's plan as it is made: one event per file read, the last with the plan. */
    suspend fun renameProgress(request: RenameRequest): Flow<RenameProgress> {
        val found = target(request)
        return flow {
            val plan = renamePlan(found, request.newName.trim()) { emit(it) }
            emit(RenameProgress(null, plan.versions.size, plan.versions.size, plan))
        }
    }

    suspend fun rename(request: RenameRequest): RefactorPlanResponse = renamePlan(target(request), request.newName.trim()) {}

    suspend fun replace(request: ReplaceRequest): RefactorPlanResponse {
        val pattern = patternOf(request.query, request.regex, request.caseSensitive, request.wholeWord)
        val replacement = if (request.regex) request.replacement else Matcher.quoteReplacement(request.replacement)
        val files = runInterruptible(Dispatchers.IO) {
            val root = requireRoot()
            SourceFiles.list(root).filter { file -> SourceFiles.readText(root.resolve(file))?.let { pattern.matcher(it.decodeToString()).find() } == true }
        }
        val versions = linkedMapOf<String, String>()
        val edits = mutableListOf<PlanEdit>()
        for (file in files) {
            // The plan is made from the text the writer reads, so its version is the one applied over.
            val read = code.readFile(file)
            versions[file] = read.version
            read.text.lines().forEachIndexed { index, text ->
                val matcher = pattern.matcher(text)
                var appended = 0
                while (matcher.find()) {
                    // appendReplacement writes the text since the last match, then the expanded replacement.
                    val out = StringBuilder()
                    matcher.appendReplacement(out, replacement)
                    val newText = out.substring(matcher.start() - appended)
                    appended = matcher.end()
                    edits += PlanEdit("e${edits.size + 1}", file, index + 1, matcher.start(), matcher.group(), newText, "replace", text.trim())
                }
            }
        }
        return store(RefactorPlanResponse(newId(), "Replace ${request.query} with ${request.replacement}", edits, versions))
    }

    suspend fun searchText(request: FindTextRequest): TextSearchResponse {
        val pattern = patternOf(request.query, request.regex, request.caseSensitive, request.wholeWord)
        val matches = runInterruptible(Dispatchers.IO) {
            val root = requireRoot()
            SourceFiles.list(root).asSequence().flatMap { file ->
                val lines = SourceFiles.readText(root.resolve(file))?.decodeToString()?.lines().orEmpty()
                lines.asSequence().withIndex().flatMap { (index, text) ->
                    val matcher = pattern.matcher(text)
                    generateSequence { if (matcher.find()) TextMatch(file, index + 1, matcher.start(), matcher.end() - matcher.start(), text.trim()) else null }
                }
            }.take(request.limit + 1).toList()
        }
        return TextSearchResponse(matches.take(request.limit), matches.size > request.limit)
    }

    /** A rename for the symbol at the place, when there is one. */
    suspend fun operationOffers(request: OperationRequest): List<OperationOffer> {
        val symbol = symbolAt(request)?.first ?: return emptyList()
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString("rename\n${symbol.id}".toByteArray())
        return listOf(OperationOffer(token, "rename", "Rename ${symbol.name}", symbol))
    }

    /** The symbol at the place and the places an operation on it would reach. */
    suspend fun operationInspect(request: OperationRequest): ReferencesResponse {
        val symbol = symbolAt(request)?.first ?: throw RefactorException(404, "There is no symbol at ${request.file}:${request.line}.")
        return referencesOf(symbol.id)
    }

    suspend fun operationPlan(token: String, request: OperationPlanRequest): RefactorPlanResponse {
        val (kind, symbol) = runCatching { Base64.getUrlDecoder().decode(token).decodeToString() }.getOrDefault("").split('\n', limit = 2) + listOf("", "")
        if (kind != "rename") throw RefactorException(404, "There is no operation $token.")
        return rename(RenameRequest(symbol, request.newName))
    }

    fun getPlan(id: String): RefactorPlanResponse = plans[id] ?: throw RefactorException(404, "There is no plan $id.")

    /**
     * Writes the plan's edits but those in [request]'s skip list, file by file. Every file must
     * still be the version the plan was read from before any is written.
     */
    suspend fun applyPlan(id: String, request: ApplyPlanRequest): ChangeSetResponse {
        val plan = getPlan(id)
        val chosen = plan.edits.filter { it.id !in request.skip }.groupBy { it.file }
        val texts = chosen.keys.associateWith { file ->
            val read = code.readFile(file)
            if (read.version != plan.versions[file]) throw RefactorException(409, "$file has changed since the plan was made: make it again.")
            read.text
        }
        val written = chosen.map { (file, edits) -> code.saveFile(file, edited(texts.getValue(file), edits), plan.versions[file]) }
        return ChangeSetResponse(newId(), plan.id, written).also { sets[it.id] = it }
    }

    /** Puts back every file of an applied set, the last written first. */
    suspend fun undo(id: String): ChangeSetResponse {
        val set = sets[id] ?: throw RefactorException(404, "There is no applied change set $id.")
        set.edits.asReversed().forEach { code.undoEdit(it.id) }
        return set.copy(undone = true).also { sets[id] = it }
    }

    /** The symbol and what refers to it; a blank or unchanged new name is refused. */
    private suspend fun target(request: RenameRequest): ReferencesResponse {
        val found = referencesOf(request.symbol)
        val newName = request.newName.trim()
        if (newName.isEmpty() || newName == found.symbol.name) throw RefactorException(400, "Give the new name of ${found.symbol.name}.")
        return found
    }

    private suspend fun referencesOf(symbol: String): ReferencesResponse =
        workspace.references(symbol) ?: throw RefactorException(404, "There is no symbol $symbol in the index.")

    /** Each whole-word occurrence of the old name on the definition's line and the referring lines. */
    private suspend fun renamePlan(found: ReferencesResponse, newName: String, progress: suspend (RenameProgress) -> Unit): RefactorPlanResponse {
        val old = found.symbol.name
        val places = (listOf(Triple(found.symbol.file, found.symbol.startLine, "definition")) +
            found.references.map { Triple(it.file, it.line, if (it.kind == "text") "text" else "call") })
            .distinctBy { it.first to it.second }
            .groupBy { it.first }
        val word = Regex("(?<![\\w$])${Regex.escape(old)}(?![\\w$])")
        val versions = linkedMapOf<String, String>()
        val edits = mutableListOf<PlanEdit>()
        for ((file, inFile) in places) {
            val read = code.readFile(file)
            versions[file] = read.version
            val lines = read.text.lines()
            for ((_, line, kind) in inFile.sortedBy { it.second }) {
                val text = lines.getOrNull(line - 1) ?: continue
                word.findAll(text).forEach { edits += PlanEdit("e${edits.size + 1}", file, line, it.range.first, old, newName, kind, text.trim()) }
            }
            progress(RenameProgress(file, versions.size, places.size))
        }
        return store(RefactorPlanResponse(newId(), "Rename $old to $newName", edits, versions))
    }

    /** The word under the place and its definition, the one on that line or in that file first. */
    private suspend fun symbolAt(request: OperationRequest): Pair<SymbolResponse, Int>? {
        val text = code.readFile(request.file).text.lines().getOrNull(request.line - 1) ?: return null
        val word = Regex("[\\w$]+").findAll(text).firstOrNull { request.column in it.range.first..it.range.last + 1 } ?: return null
        val symbol = workspace.definitions(word.value, null)
            .sortedBy { if (it.file != request.file) 2 else if (it.startLine == request.line) 0 else 1 }
            .firstOrNull() ?: return null
        return symbol to word.range.first
    }

    /** [text] with [edits] made, the last in the text first so the earlier offsets hold. */
    private fun edited(text: String, edits: List<PlanEdit>): String {
        val starts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
        val out = StringBuilder(text)
        edits.map { starts[it.line - 1] + it.column to it }.sortedByDescending { it.first }.forEach { (at, edit) ->
            out.replace(at, at + edit.oldText.length, edit.newText)
        }
        return out.toString()
    }

    private fun patternOf(query: String, regex: Boolean, caseSensitive: Boolean, wholeWord: Boolean): Pattern {
        require(query.isNotEmpty()) { "Give the text to look for." }
        val body = if (regex) query else Pattern.quote(query)
        return Pattern.compile(if (wholeWord) "\\b(?:$body)\\b" else body, if (caseSensitive) 0 else Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
    }

    /** [replacement] with its first letter in the case of [matched]'s. */
    private fun sameCase(matched: String, replacement: String): String = when {
        matched.first().isUpperCase() -> replacement.replaceFirstChar { it.uppercase() }
        else -> replacement.replaceFirstChar { it.lowercase() }
    }

    private fun requireRoot() = workspace.root() ?: throw RefactorException(409, "Open a folder first.")

    private fun store(plan: RefactorPlanResponse) = plan.also { plans[it.id] = it }

    private fun newId() = UUID.randomUUID().toString()
}

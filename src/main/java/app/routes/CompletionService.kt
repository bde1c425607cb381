package app.routes

import com.altatix.client.request.CompletionChosenRequest
import com.altatix.client.request.CompletionRequest
import com.altatix.client.request.CompletionResolveRequest
import com.altatix.client.request.HighlightRequest
import com.altatix.client.request.HoverRequest
import com.altatix.client.request.InlayHintRequest
import com.altatix.client.request.SignatureRequest
import com.altatix.client.response.CompletionItem
import com.altatix.client.response.CompletionResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.HighlightRange
import com.altatix.client.response.HoverResponse
import com.altatix.client.response.InlayHint
import com.altatix.client.response.SignatureResponse
import com.altatix.workspace.CodeIndex
import java.util.concurrent.ConcurrentHashMap

/** Completion and the editor's hints, from the index's symbols and the file's text. */
class CompletionService(private val engine: CallChainFetcher) {
    // How often each symbol was taken from a completion list; those taken more rank higher.
    private val chosen = ConcurrentHashMap<String, Int>()

    /**
     * The symbols whose names start with the word being typed. After `x.` only members are offered,
     * those of the type `x` names (or, for `this`/`self`, of the type around) first; then the ones
     * chosen before, then those of this file.
     */
    suspend fun handle(request: CompletionRequest): CompletionResponse {
        val at = IndexLookup(engine)
        val text = at.line(request.file, request.line)
        val end = request.character.coerceIn(0, text.length)
        val prefix = text.substring(0, end).takeLastWhile { it.isLetterOrDigit() || it == '_' || it == '$' }
        val before = text.substring(0, end - prefix.length)
        val member = before.endsWith(".")
        if (prefix.isEmpty() && !member) return CompletionResponse(prefix, emptyList())
        val receiver = before.dropLast(1).takeLastWhile { it.isLetterOrDigit() || it == '_' }
        val ownType = if (receiver == "this" || receiver == "self") at.enclosing(request.file, request.line, types = true)?.let(CodeIndex::nameOf) else receiver
        val items = at.nodes()
            .filter { CodeIndex.nameOf(it).startsWith(prefix, ignoreCase = true) && (!member || it.owner != null) }
            .sortedWith(
                compareBy<FlowNode> { if (member && it.owner == ownType) 0 else 1 }
                    .thenByDescending { chosen[it.id] ?: 0 }
                    .thenBy { if (it.file == request.file) 0 else 1 }
                    .thenBy { CodeIndex.nameOf(it).length },
            )
            .distinctBy { CodeIndex.nameOf(it) to it.owner }
            .take(LIMIT)
            .map(::item)
        return CompletionResponse(prefix, items)
    }

    /** The item with its declaration as documentation. */
    suspend fun handle(request: CompletionResolveRequest): CompletionItem {
        val at = IndexLookup(engine)
        val node = at.nodes().firstOrNull { it.id == request.id } ?: throw HttpStatusException(404, "${request.id} is not in the index")
        return item(node).copy(documentation = at.declaration(node))
    }

    fun handle(request: CompletionChosenRequest) {
        chosen.merge(request.id, 1, Int::plus)
    }

    /** The declarations of the call whose parentheses hold the position, and the argument it is at. */
    suspend fun handle(request: SignatureRequest): SignatureResponse {
        val at = IndexLookup(engine)
        val text = at.line(request.file, request.line).let { it.substring(0, request.character.coerceIn(0, it.length)) }
        var depth = 0
        var commas = 0
        for (i in text.indices.reversed()) {
            when (text[i]) {
                ')', ']', '}' -> depth++
                ',' -> if (depth == 0) commas++
                '(', '[', '{' -> if (depth > 0) {
                    depth--
                } else {
                    if (text[i] != '(') break
                    val name = text.substring(0, i).trimEnd().takeLastWhile { it.isLetterOrDigit() || it == '_' || it == '$' }
                    val callees = at.nodes().filter { CodeIndex.nameOf(it) == name && (it.kind == "function" || it.kind == "method" || IndexLookup.isType(it)) }
                    return SignatureResponse(callees.map { at.declaration(it) }.distinct(), commas)
                }
            }
        }
        return SignatureResponse(emptyList(), 0)
    }

    suspend fun handle(request: HoverRequest): HoverResponse {
        val at = IndexLookup(engine)
        val node = at.symbolsAt(request.file, request.line, request.character).firstOrNull() ?: return HoverResponse(null, null)
        return HoverResponse("${at.declaration(node)}\n${node.file}:${node.startLine}", at.target(node))
    }

    /** Every place in the file where the word at the position stands as a whole word. */
    suspend fun handle(request: HighlightRequest): List<HighlightRange> {
        val at = IndexLookup(engine)
        val word = at.wordAt(request.file, request.line, request.character)?.first ?: return emptyList()
        val pattern = Regex("(?<![A-Za-z0-9_$])${Regex.escape(word)}(?![A-Za-z0-9_$])")
        return at.lines(request.file).flatMapIndexed { index, text ->
            pattern.findAll(text).map { HighlightRange(index + 1, it.range.first, it.range.last + 1) }.toList()
        }
    }

    /**
     * Parameter names before the arguments of the calls the index resolved (surely or likely) in
     * the lines asked for, read from the callee's declaration. Named arguments and arguments that
     * already read as the parameter get none.
     */
    suspend fun handle(request: InlayHintRequest): List<InlayHint> {
        val at = IndexLookup(engine)
        val byId = at.nodes().associateBy { it.id }
        val last = if (request.endLine <= 0) Int.MAX_VALUE else request.endLine
        return at.edges()
            .filter { it.type == "call" && it.confidence >= 0.8 && it.line in request.startLine..last && byId[it.from]?.file == request.file }
            .distinctBy { it.line to it.label }
            .flatMap { edge ->
                val callee = byId[edge.to] ?: return@flatMap emptyList()
                val params = parameters(at.declaration(callee), callee.file)
                val text = at.line(request.file, edge.line)
                val open = Regex("(?<![A-Za-z0-9_$])${Regex.escape(edge.label)}\\s*\\(").find(text)?.range?.last ?: return@flatMap emptyList()
                arguments(text, open + 1).zip(params).mapNotNull { (arg, param) ->
                    val value = text.substring(arg.first, arg.last + 1)
                    val trimmed = value.trimStart()
                    if (trimmed.isEmpty() || trimmed == param || NAMED.containsMatchIn(trimmed)) null
                    else InlayHint(edge.line, arg.first + value.length - trimmed.length, "$param:")
                }
            }
    }

    private fun item(node: FlowNode) = CompletionItem(node.id, CodeIndex.nameOf(node), node.kind, "${node.file}:${node.startLine}")

    private companion object {
        const val LIMIT = 50
        val NAMED = Regex("^[A-Za-z_]\\w*\\s*(=(?!=)|:(?!:))")

        /** The column ranges of the arguments from [start] to the closing parenthesis; [angles] nests `<…>` too (declarations' generics). */
        fun arguments(text: String, start: Int, angles: Boolean = false): List<IntRange> {
            val ranges = mutableListOf<IntRange>()
            var depth = 0
            var from = start
            for (i in start until text.length) {
                when (text[i]) {
                    '(', '[', '{' -> depth++
                    '<' -> if (angles) depth++
                    '>' -> if (angles && depth > 0) depth--
                    ')', ']', '}' -> if (depth == 0) { ranges += from until i; return ranges.filter { !it.isEmpty() } } else depth--
                    ',' -> if (depth == 0) { ranges += from until i; from = i + 1 }
                }
            }
            return ranges
        }

        /**
         * The parameter names of a declaration: `name: Type` (Kotlin, TypeScript, Python), `Type name`
         * (Java), `name Type` (Go and untyped). Python's `self`/`cls` are not passed.
         */
        fun parameters(declaration: String, file: String): List<String> {
            val open = declaration.indexOf('(')
            if (open < 0) return emptyList()
            return arguments(declaration, open + 1, angles = true).map { declaration.substring(it.first, it.last + 1).substringBefore('=').trim() }.mapNotNull { param ->
                val words = (if (':' in param) param.substringBefore(':') else param).split(Regex("\\s+")).filter { it.isNotEmpty() && it != "val" && it != "var" && it != "vararg" }
                (if (':' !in param && file.endsWith(".java")) words.lastOrNull() else if (':' in param) words.lastOrNull() else words.firstOrNull())?.trimStart('*', '.')
            }.filter { it.isNotEmpty() && it != "self" && it != "cls" }
        }
    }
}

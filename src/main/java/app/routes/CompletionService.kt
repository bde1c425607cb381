/*
 * Answers the editor's completion, signature, hover, highlight and inlay-hint requests from the
 * index's nodes and edges, read through a new IndexLookup made for each request, and from the text
 * of the file's lines. Words are cut from the line left of the cursor with isWordChar. Calls are
 * split into arguments by the same bracket-counting helper that splits a declaration into
 * parameter names. The only state kept between requests is the count of picks per symbol id, which
 * the completion sort uses after the receiver's own members.
 */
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
import com.altatix.workspace.CodeIndex.Companion.nameOf
import java.util.concurrent.ConcurrentHashMap

/** Completion and the editor's hints, from the index's symbols and the file's text. */
class CompletionService(private val engine: CallChainFetcher) {
    // How often each symbol was taken from a completion list: those taken more rank higher.
    private val chosen = ConcurrentHashMap<String, Int>()

    /** Symbols starting with the typed word; after `x.` members, type `x`'s (`this`: the type around) first; then those chosen before, then this file's. */
    suspend fun handle(request: CompletionRequest): CompletionResponse {
        val at = IndexLookup(engine)
        // Only the text left of the cursor counts; the column is clamped, so a position past the
        // line's end takes the whole line and a negative one takes nothing.
        val text = at.line(request.file, request.line).let { it.take(request.character.coerceIn(0, it.length)) }
        val prefix = text.takeLastWhile(::isWordChar)
        val before = text.dropLast(prefix.length)
        val member = before.endsWith(".")
        if (prefix.isEmpty() && !member) return CompletionResponse(prefix, emptyList())
        // Example: with `  foo.ba` and the cursor at column 8, prefix is `ba`, before is `  foo.`,
        // member is true and receiver is `foo`.
        val receiver = before.dropLast(1).takeLastWhile(::isWordChar)
        // For `this` or `self` the owner to rank first is the name of the type enclosing the line;
        // otherwise the receiver word itself is compared with each node's owner.
        val type = if (receiver == "this" || receiver == "self") at.enclosing(request.file, request.line, types = true)?.let(::nameOf) else receiver
        // Ranking: in a member completion, nodes owned by that type come first; then those chosen
        // more often, then those in this file, then shorter names; one item is kept per name and
        // owner, at most 50.
        val items = at.nodes()
            .filter { nameOf(it).startsWith(prefix, ignoreCase = true) && (!member || it.owner != null) }
            .sortedWith(
                compareBy<FlowNode> { if (member && it.owner == type) 0 else 1 }.thenByDescending { chosen[it.id] ?: 0 }
                    .thenBy { if (it.file == request.file) 0 else 1 }.thenBy { nameOf(it).length },
            )
            .distinctBy { nameOf(it) to it.owner }.take(50).map(::item)
        return CompletionResponse(prefix, items)
    }

    /** The item with its declaration as documentation. */
    suspend fun handle(request: CompletionResolveRequest): CompletionItem {
        val at = IndexLookup(engine)
        val node = at.nodes().firstOrNull { it.id == request.id } ?: throw HttpStatusException(404, "${request.id} is not in the index")
        return item(node).copy(documentation = at.declaration(node))
    }

    fun handle(request: CompletionChosenRequest) {
        // Counts live only in this instance's memory, start at 1 for a new id, and may be bumped
        // by concurrent requests.
        chosen.merge(request.id, 1, Int::plus)
    }

    /** The declarations of the call whose parentheses hold the position, and which argument it is at. */
    suspend fun handle(request: SignatureRequest): SignatureResponse {
        val at = IndexLookup(engine)
        val text = at.line(request.file, request.line).let { it.take(request.character.coerceIn(0, it.length)) }
        // Scans leftwards from the cursor: each closer raises depth, so an opener met at depth
        // zero is the innermost bracket still open.
        var depth = 0
        var commas = 0
        for (i in text.indices.reversed()) {
            val c = text[i]
            if (c in ")]}") depth++
            if (c == ',' && depth == 0) commas++
            if (c in "([{" && depth-- == 0) {
                // The opener test reads depth before lowering it, so an opener that pairs with a
                // closer only lowers depth; an open `[` or `{` at depth zero means the cursor is
                // not among a call's arguments.
                if (c != '(') break
                val name = text.take(i).trimEnd().takeLastWhile(::isWordChar)
                // Example: for `f(a, g(b), c` the commas after `a` and after `g(b)` are at depth
                // zero, so the name is `f` and the argument index is 2; every indexed node with
                // that name gives its declaration.
                return SignatureResponse(at.nodes().filter { nameOf(it) == name }.map { at.declaration(it) }.distinct(), commas)
            }
        }
        return SignatureResponse(emptyList(), 0)
    }

    suspend fun handle(request: HoverRequest): HoverResponse {
        val at = IndexLookup(engine)
        val node = at.symbolsAt(request.file, request.line, request.character).firstOrNull() ?: return HoverResponse(null, null)
        return HoverResponse("${at.declaration(node)}\n${node.file}:${node.startLine}", at.target(node))
    }

    /** Every place in the file where the word at the position stands whole. */
    suspend fun handle(request: HighlightRequest): List<HighlightRange> {
        val at = IndexLookup(engine)
        val word = at.wordAt(request.file, request.line, request.character) ?: return emptyList()
        // The lookarounds keep `ab` from matching inside `abc` or `$ab`; ranges use 1-based lines,
        // an inclusive start column and an exclusive end.
        val pattern = Regex("(?<![\\w$])${Regex.escape(word)}(?![\\w$])")
        return at.lines(request.file).flatMapIndexed { index, text -> pattern.findAll(text).map { HighlightRange(index + 1, it.range.first, it.range.last + 1) }.toList() }
    }

    /** Parameter names, from the callee's declaration, before the arguments of calls the index resolved surely or likely. */
    suspend fun handle(request: InlayHintRequest): List<InlayHint> {
        val at = IndexLookup(engine)
        val byId = at.nodes().associateBy { it.id }
        // An endLine of zero or less means through the end of the file.
        val lines = request.startLine..(if (request.endLine <= 0) Int.MAX_VALUE else request.endLine)
        // Only call edges of confidence 0.8 or more whose calling node is in this file; distinctBy
        // then keeps one edge per line and callee label.
        return at.edges().filter { it.type == "call" && it.confidence >= 0.8 && it.line in lines && byId[it.from]?.file == request.file }
            .distinctBy { it.line to it.label }
            .flatMap { edge ->
                val callee = byId[edge.to] ?: return@flatMap emptyList()
                val text = at.line(request.file, edge.line)
                // The hint anchors on the first occurrence in the line of the callee's label
                // followed by `(`; open is that parenthesis's column.
                val open = Regex("(?<![\\w$])${Regex.escape(edge.label)}\\s*\\(").find(text)?.range?.last ?: return@flatMap emptyList()
                // zip stops at the shorter list, so surplus arguments or parameters get no hint.
                arguments(text, open + 1, false).zip(parameters(at.declaration(callee), callee.file)).mapNotNull { (arg, param) ->
                    val value = text.substring(arg).trimStart()
                    // No hint for an empty argument, one already spelled as the parameter's name,
                    // or one already named; the hint's column is where the argument's text starts
                    // after its leading blanks.
                    if (value.isEmpty() || value.trim() == param || NAMED.containsMatchIn(value)) null else InlayHint(edge.line, arg.last + 1 - value.length, "$param:")
                }
            }
    }

    /**
     * Detail is the declaration's `file:line`.
     */
    private fun item(node: FlowNode) = CompletionItem(node.id, nameOf(node), node.kind, "${node.file}:${node.startLine}")

    private companion object {
        // Matches `name =` or `name:` at an argument's start, but not `==` or `::`.
        val NAMED = Regex("^\\w+\\s*(=(?!=)|:(?!:))")

        fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == '$'

        /** The ranges of the arguments from [start] to the closing parenthesis; [angles] nests a declaration's `<…>` too. */
        fun arguments(text: String, start: Int, angles: Boolean): List<IntRange> {
            val ranges = mutableListOf<IntRange>()
            var depth = 0
            var from = start
            // Inner brackets raise depth so their commas do not split; a comma at depth zero or
            // the closing `)` ends an argument. Example: `f(a, g(b), c)` from 2 gives 2..2, 4..8
            // and 10..11.
            for (i in start until text.length) {
                val c = text[i]
                if (c in "([{" || (angles && c == '<')) depth++
                if ((angles && c == '>' && depth > 0) || (c in ")]}" && depth > 0)) depth-- else if (c == ')' || (c == ',' && depth == 0)) {
                    ranges += from until i
                    from = i + 1
                    if (c == ')') break
                }
            }
            // Empty ranges, as from `f()`, are dropped; text after the last comma with no `)` on
            // the line yields no range.
            return ranges.filter { !it.isEmpty() }
        }

        /** Parameter names: `name: Type` (Kotlin, TypeScript, Python), `Type name` (Java), `name Type` (Go, untyped); not Python's self/cls. */
        fun parameters(declaration: String, file: String): List<String> =
            if ('(' !in declaration) emptyList() else arguments(declaration, declaration.indexOf('(') + 1, true).mapNotNull { range ->
                val param = declaration.substring(range).substringBefore('=')
                // Example: in `fun put(key: String, vararg items: Map<K, V> = empty())`, angles
                // keep `Map<K, V>` whole, the default is cut at `=`, and the last word before `:`
                // gives `key` and `items`; a leading `*` as in `*args` is trimmed.
                val words = param.substringBefore(':').split(' ', '\t').filter { it.isNotEmpty() && it !in setOf("val", "var", "vararg") }
                (if (':' in param || file.endsWith(".java")) words.lastOrNull() else words.firstOrNull())?.trimStart('*', '.')
            }.filter { it.isNotEmpty() && it != "self" && it != "cls" }
    }
}

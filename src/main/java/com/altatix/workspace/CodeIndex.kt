package com.altatix.workspace

import app.routes.IndexView
import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassInfoResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.OccurrenceHit
import com.altatix.client.response.OriginHit
import com.altatix.client.response.ReferenceHit
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchHit
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TraceResponse
import com.altatix.logindexer.OriginQuery
import com.altatix.sourceparser.usage.UsageKind

/** One file of the index: its text and, for a language a grammar reads, what the parser found. */
class IndexedFile(val path: String, val text: String, val parsed: ParsedFile?) {
    val lines: List<String> by lazy { text.lines() }
}

/**
 * The call graph and search over one set of files (the working tree, or a revision). Node ids are
 * `<path>#<Owner.>name`, with `@<line>` added when two definitions would share one.
 */
class CodeIndex(val root: String, files: Collection<IndexedFile>) : IndexView {
    val files: Map<String, IndexedFile> = files.associateBy { it.path }.toSortedMap()
    val nodes: List<FlowNode>
    val edges: List<FlowEdge>
    private val byId: Map<String, FlowNode>
    private val byName: Map<String, List<FlowNode>>
    private val outgoing: Map<String, List<FlowEdge>>
    private val incoming: Map<String, List<FlowEdge>>

    init {
        val built = mutableListOf<FlowNode>()
        // The node of each file's symbol, in the parser's order, so calls find their caller.
        val nodeOf = HashMap<String, List<FlowNode>>()
        val taken = HashSet<String>()
        for (file in this.files.values) {
            val symbols = file.parsed?.symbols.orEmpty()
            nodeOf[file.path] = symbols.map { symbol ->
                val base = "${file.path}#${symbol.owner?.let { "$it." } ?: ""}${symbol.name}"
                val id = if (taken.add(base)) base else "$base@${symbol.startLine}".also { taken.add(it) }
                FlowNode(id, if (symbol.callable) "${symbol.name}()" else symbol.name, symbol.owner, file.path, symbol.startLine, symbol.endLine, symbol.kind)
                    .also { built += it }
            }
        }
        nodes = built
        byId = built.associateBy { it.id }
        byName = built.groupBy { nameOf(it) }
        val seen = HashSet<Triple<String, String, Int>>()
        edges = this.files.values.flatMap { file ->
            val fileNodes = nodeOf[file.path].orEmpty()
            file.parsed?.calls.orEmpty().flatMap { call ->
                val caller = call.caller?.let(fileNodes::getOrNull)
                if (caller == null) emptyList() else resolve(call, caller).filter { (target, _) ->
                    seen.add(Triple(caller.id, target.id, call.line))
                }.map { (target, confidence) -> FlowEdge(caller.id, target.id, "call", call.name, call.line, confidence) }
            }
        } + this.files.values.flatMap { file ->
            // A type "inherit"s from each type it names as a supertype, as sure as a call is.
            file.parsed?.symbols.orEmpty().zip(nodeOf[file.path].orEmpty()).flatMap { (symbol, node) ->
                symbol.supertypes.flatMap { name ->
                    val types = byName[name].orEmpty().filter { it.kind == "class" || it.kind == "type" }
                    val chosen = types.filter { it.file == file.path }.ifEmpty { types }
                    if (chosen.size > 3) emptyList() else chosen.map { FlowEdge(node.id, it.id, "inherit", name, node.startLine, 1.0 / chosen.size) }
                }
            }
        }
        outgoing = edges.groupBy { it.from }
        incoming = edges.groupBy { it.to }
    }

    /**
     * The definitions a call may reach, with how sure that is: the same file (preferring the
     * caller's own type for `this`/`self`, or the named type) is certain; a name defined once in
     * the project is likely; two or three definitions split the confidence; more are dropped.
     */
    private fun resolve(call: ParsedCall, caller: FlowNode): List<Pair<FlowNode, Double>> {
        val candidates = byName[call.name].orEmpty()
        if (candidates.isEmpty()) return emptyList()
        val receiver = call.receiver?.takeUnless { it == "this" || it == "self" }
        val wantedOwner = if (receiver == null) caller.owner else receiver.takeIf { r -> candidates.any { it.owner == r || it.label == r } }
        val owned = candidates.filter { wantedOwner != null && (it.owner == wantedOwner || (it.kind == "class" && nameOf(it) == call.name)) }
        val sameFile = candidates.filter { it.file == caller.file }
        val chosen = when {
            owned.size == 1 -> return listOf(owned[0] to 1.0)
            receiver == null && sameFile.isNotEmpty() -> return listOf((sameFile.firstOrNull { it.owner == caller.owner } ?: sameFile[0]) to 1.0)
            owned.isNotEmpty() -> owned
            else -> candidates
        }
        return when (chosen.size) {
            1 -> listOf(chosen[0] to 0.8)
            2, 3 -> chosen.map { it to 1.0 / chosen.size }
            else -> emptyList()
        }
    }

    fun graph(): GraphResponse = GraphResponse(root, files.size, nodes, edges)

    fun node(id: String): FlowNode? = byId[id]

    fun edgesOf(id: String, outgoing: Boolean): List<FlowEdge> = (if (outgoing) this.outgoing else incoming)[id].orEmpty()

    // Call chains

    /**
     * The nodes reached from [id] through calls: callees for "callees", callers for "callers",
     * both otherwise; [depth] hops at most, or all when null.
     */
    fun callChain(id: String, depth: Int?, direction: String): CallChainResponse {
        val focus = byId[id] ?: return CallChainResponse(null, emptyList(), emptyList())
        val reached = linkedMapOf(focus.id to focus)
        val chainEdges = LinkedHashSet<FlowEdge>()
        val ways = when (direction) {
            "callers" -> listOf(false)
            "callees" -> listOf(true)
            else -> listOf(true, false)
        }
        for (forward in ways) {
            var frontier = listOf(focus.id)
            val visited = hashSetOf(focus.id)
            var hops = 0
            while (frontier.isNotEmpty() && (depth == null || hops < depth)) {
                hops++
                frontier = frontier.flatMap { current ->
                    edgesOf(current, forward).filter { it.type == "call" }.mapNotNull { edge ->
                        chainEdges += edge
                        val next = if (forward) edge.to else edge.from
                        byId[next]?.let { reached[next] = it }
                        next.takeIf(visited::add)
                    }
                }
            }
        }
        return CallChainResponse(focus.id, reached.values.toList(), chainEdges.toList())
    }

    override fun callChain(id: String, file: String, offset: Int, name: String, kind: UsageKind, depth: Int?, direction: String): CallChainResponse {
        if (id.isNotBlank() && id in byId) return callChain(id, depth, direction)
        return callChainAt(file, offset, -1, kind == UsageKind.DECLARATION, depth, direction)
    }

    /**
     * The chain of what is at [file]:[line]: with [declaration] the function declared there; else
     * the function a call on that line (at [character], when not -1) reaches, falling back to the
     * function around the line.
     */
    fun callChainAt(file: String, line: Int, character: Int, declaration: Boolean, depth: Int?, direction: String): CallChainResponse {
        val inFile = nodes.filter { it.file == file }
        if (declaration) {
            val declared = inFile.filter { it.startLine == line }.minByOrNull { it.endLine - it.startLine }
            if (declared != null) return callChain(declared.id, depth, direction)
        } else {
            val call = edges.filter { edge -> edge.type == "call" && edge.line == line && byId[edge.from]?.file == file }
                .filter { character < 0 || lineText(file, line).indexOf(it.label).let { at -> at < 0 || at <= character } }
                .maxByOrNull { it.confidence }
            if (call != null) return callChain(call.to, depth, direction)
        }
        val around = inFile.filter { line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
            ?: return CallChainResponse(null, emptyList(), emptyList())
        return callChain(around.id, depth, direction)
    }

    // Code

    override fun codeSpan(id: String): CodeSpanResponse? {
        val node = byId[id] ?: return null
        return codeSpanRange(node.file, node.startLine, node.endLine)?.copy(id = id)
    }

    override fun codeSpanRange(file: String, start: Int, end: Int): CodeSpanResponse? {
        val lines = files[file]?.lines ?: return null
        if (start < 1 || start > lines.size) return null
        val last = end.coerceIn(start, lines.size)
        return CodeSpanResponse(null, file, start, last, lines.subList(start - 1, last).joinToString("\n"))
    }

    private fun lineText(file: String, line: Int): String = files[file]?.lines?.getOrNull(line - 1).orEmpty()

    // Symbols

    fun symbol(node: FlowNode): SymbolResponse =
        SymbolResponse(node.id, nameOf(node), node.kind, node.file, node.startLine, node.endLine, node.kind == "function" || node.kind == "method")

    /** Symbols whose name holds [query] (any case), exact and prefix matches first. */
    fun symbols(query: String, limit: Int, kinds: Set<String>?): List<SymbolResponse> {
        val wanted = query.lowercase()
        return nodes.asSequence()
            .filter { kinds == null || it.kind in kinds }
            .filter { nameOf(it).lowercase().contains(wanted) }
            .sortedBy { val name = nameOf(it).lowercase(); if (name == wanted) 0 else if (name.startsWith(wanted)) 1 else 2 }
            .take(limit.coerceAtLeast(0))
            .map(::symbol)
            .toList()
    }

    override fun definitions(name: String, file: String?): List<SymbolResponse> =
        byName[name].orEmpty().filter { file == null || it.file == file }.map(::symbol)

    override fun outline(file: String): List<SymbolResponse> =
        nodes.filter { it.file == file }.sortedBy { it.startLine }.map(::symbol)

    fun classInfo(id: String): ClassInfoResponse? {
        val node = byId[id]?.takeIf { it.kind == "class" || it.kind == "type" } ?: return null
        val name = nameOf(node)
        return ClassInfoResponse(symbol(node), nodes.filter { it.owner == name && (it.file == node.file || node.kind == "type") }.map(::symbol))
    }

    /** Where [symbol] (an id, or a name) is called or inherited from, then where its name stands in the text; null when it is not in the index. */
    override fun references(symbol: String): ReferencesResponse? {
        val node = byId[symbol] ?: byName[symbol]?.firstOrNull() ?: return null
        val calls = incoming[node.id].orEmpty().map { edge ->
            val from = byId[edge.from]
            ReferenceHit(from?.file.orEmpty(), edge.line, lineText(from?.file.orEmpty(), edge.line).trim(), edge.from, edge.type)
        }
        val callPlaces = calls.map { it.file to it.line }.toSet()
        val word = Regex("\\b${Regex.escape(nameOf(node))}\\b")
        val texts = files.values.flatMap { file ->
            file.lines.withIndex().filter { (index, text) ->
                word.containsMatchIn(text) && (file.path to index + 1) !in callPlaces && !(file.path == node.file && index + 1 == node.startLine)
            }.map { (index, text) -> ReferenceHit(file.path, index + 1, text.trim(), null, "text") }
        }
        return ReferencesResponse(symbol(node), calls + texts)
    }

    /** Calls from [file] (every file under it, for a [folder]) into other files, and from other files into it. */
    fun fileUsages(file: String, folder: Boolean): FileUsagesResponse {
        val prefix = file.trimEnd('/') + "/"
        fun inside(path: String?) = path != null && (if (folder) path.startsWith(prefix) || path == file else path == file)
        val uses = edges.filter { inside(byId[it.from]?.file) && !inside(byId[it.to]?.file) }
        val usedBy = edges.filter { inside(byId[it.to]?.file) && !inside(byId[it.from]?.file) }
        return FileUsagesResponse(file, uses, usedBy)
    }

    /** For each name, its definitions, those in or near [near] first. */
    fun resolveNames(names: List<String>, near: String?): Map<String, List<SymbolResponse>> =
        names.associateWith { name -> byName[name].orEmpty().sortedBy { closeness(it.file, near) }.map(::symbol) }

    fun traceTokens(tokens: List<String>, near: String?): List<TraceResponse> =
        tokens.map { token -> TraceResponse(token, byName[token].orEmpty().sortedBy { closeness(it.file, near) }.map(::symbol)) }

    /** Lines that hold [query] (any case), those in or near [near] first. */
    fun traceOccurrences(query: String, near: String?): List<OccurrenceHit> {
        if (query.isBlank()) return emptyList()
        return files.values.sortedBy { closeness(it.path, near) }.flatMap { file ->
            file.lines.withIndex().filter { it.value.contains(query, ignoreCase = true) }.map { OccurrenceHit(file.path, it.index + 1, it.value.trim()) }
        }.take(200)
    }

    /** 0 for the same file, 1 for the same folder, 2 for anything else. */
    private fun closeness(file: String, near: String?): Int = when {
        near == null -> 2
        file == near -> 0
        file.substringBeforeLast('/', "") == near.substringBeforeLast('/', "") -> 1
        else -> 2
    }

    // Search

    /**
     * Ranks symbol names first (exact, prefix, then holding every word of [query]), then paths,
     * then lines of text. Words split at spaces, camelCase and snake_case.
     */
    fun search(query: String, limit: Int): SearchResponse {
        val phrase = query.trim().lowercase()
        val words = words(query)
        val hits = mutableListOf<SearchHit>()
        for (node in nodes) {
            val name = nameOf(node).lowercase()
            val nameWords = words(nameOf(node))
            val score = when {
                name == phrase.replace(" ", "") -> 100
                name.startsWith(phrase.replace(" ", "")) -> 80
                name.contains(phrase.replace(" ", "")) -> 60
                words.isNotEmpty() && words.all { word -> nameWords.any { it.startsWith(word) } } -> 50
                else -> continue
            }
            val last = minOf(node.endLine, node.startLine + 11)
            hits += SearchHit(node.file, node.startLine, node.endLine, nameOf(node), node.kind, "symbol", score, excerpt(node.file, node.startLine, last), node.startLine)
        }
        for (file in files.values) {
            val path = file.path.lowercase()
            if (words.isNotEmpty() && words.all(path::contains)) {
                hits += SearchHit(file.path, 1, file.lines.size, null, null, "path", 30, excerpt(file.path, 1, minOf(file.lines.size, 12)), 1)
            }
        }
        val symbolLines = hits.map { it.file to it.startLine }.toSet()
        for (file in files.values) {
            file.lines.withIndex().forEach { (index, text) ->
                val lower = text.lowercase()
                val score = when {
                    phrase.isNotEmpty() && lower.contains(phrase) -> 20
                    words.size > 1 && words.all(lower::contains) -> 10
                    else -> return@forEach
                }
                val line = index + 1
                if ((file.path to line) in symbolLines) return@forEach
                val start = maxOf(1, line - 2)
                hits += SearchHit(file.path, line, line, null, null, "text", score, excerpt(file.path, start, minOf(file.lines.size, line + 2)), start)
            }
        }
        val ranked = hits.sortedWith(compareByDescending<SearchHit> { it.score }.thenBy { it.file }.thenBy { it.startLine })
        return SearchResponse(query, ranked.take(limit.coerceAtLeast(0)))
    }

    private fun excerpt(file: String, start: Int, end: Int): String =
        files[file]?.lines?.subList(start - 1, end.coerceAtLeast(start - 1))?.joinToString("\n").orEmpty()

    // Origin of a log line

    /**
     * The code that prints [query]'s line: string literals whose fixed parts all stand, in order,
     * in the line, ranked by how much of the line they explain, then by the run's files and the
     * logger's file.
     */
    fun origin(query: OriginQuery): List<OriginHit> {
        val line = query.line
        val hits = mutableListOf<OriginHit>()
        for (file in files.values) {
            file.lines.forEachIndexed { index, text ->
                for (literal in stringLiteral.findAll(text)) {
                    val parts = literal.groupValues[1].ifEmpty { literal.groupValues[2] }.split(placeholder).map { it.replace("\\\"", "\"") }.filter { it.isNotBlank() }
                    val matched = matchInOrder(parts, line) ?: continue
                    if (matched < 3) continue
                    var score = matched
                    if (query.loggerFile != null && file.path.endsWith(query.loggerFile)) score += 20
                    if (query.hints.files.any { file.path.endsWith(it) }) score += 10
                    if (query.before.any { before -> file.lines.getOrNull(index - 1)?.let { near -> before.isNotBlank() && near.contains(before.trim()) } == true }) score += 5
                    val symbol = nodes.filter { it.file == file.path && index + 1 in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
                    hits += OriginHit(file.path, index + 1, text.trim(), symbol?.id, score)
                }
            }
        }
        return hits.sortedByDescending { it.score }.distinctBy { it.file to it.line }.take(query.limit.coerceAtLeast(0))
    }

    /** How many characters of [parts] stand in [line] one after another; null when one does not. */
    private fun matchInOrder(parts: List<String>, line: String): Int? {
        var from = 0
        var matched = 0
        for (part in parts) {
            val at = line.indexOf(part, from)
            if (at < 0) return null
            from = at + part.length
            matched += part.trim().length
        }
        return matched
    }

    companion object {
        private val stringLiteral = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'")
        // Interpolations and format specifiers: `${…}`, `$name`, `{}`, `{0}`, `%s`, `%d`, `%.2f`.
        private val placeholder = Regex("""\$\{[^}]*}|\$[A-Za-z_][A-Za-z0-9_.]*|\{[^}]*}|%[-#+ 0,(]*\d*(?:\.\d+)?[a-zA-Z]""")

        /** A node's bare name: its label without the call parentheses. */
        fun nameOf(node: FlowNode): String = node.label.removeSuffix("()")

        /** Lower-case words of [text], split at spaces, punctuation, camelCase and snake_case. */
        fun words(text: String): List<String> =
            text.split(Regex("[^A-Za-z0-9]+"))
                .flatMap { it.split(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")) }
                .map { it.lowercase() }
                .filter { it.isNotEmpty() }
    }
}

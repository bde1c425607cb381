package app.routes

import com.altatix.client.request.HeaderSourceRequest
import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.InactiveRegionsRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.HeaderSourceResponse
import com.altatix.client.response.HierarchyItem
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.LineRange
import com.altatix.client.response.NavigationSourceResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.workspace.CodeIndex

/**
 * What one request reads of the index: the open folder's graph ("inherit" edges join a type to
 * what it extends or implements) and file lines, each read once. Lines are 1-based, columns 0-based.
 */
internal class IndexLookup(private val engine: CallChainFetcher) {
    private val texts = HashMap<String, List<String>>()
    private var graph: Pair<List<FlowNode>, List<FlowEdge>>? = null

    suspend fun nodes(): List<FlowNode> = load().first

    suspend fun edges(): List<FlowEdge> = load().second

    private suspend fun load() = graph ?: engine.graph().let { it.nodes to it.edges }.also { graph = it }

    suspend fun lines(file: String): List<String> = texts.getOrPut(file) { String(engine.readFile(file), Charsets.UTF_8).lines() }

    suspend fun line(file: String, line: Int): String = lines(file).getOrNull(line - 1).orEmpty()

    /** The identifier under [character] (or just before it) on [line], and where it starts. */
    suspend fun wordAt(file: String, line: Int, character: Int): Pair<String, Int>? =
        WORD.findAll(line(file, line)).firstOrNull { character in it.range.first..it.range.last + 1 }?.let { it.value to it.range.first }

    /** The innermost symbol whose lines hold [line]; with [types], the innermost type. */
    suspend fun enclosing(file: String, line: Int, types: Boolean = false): FlowNode? =
        nodes().filter { it.file == file && line in it.startLine..it.endLine && (!types || isType(it)) }.minByOrNull { it.endLine - it.startLine }

    /**
     * What the position names: the symbol declared there, else the definitions of the word there,
     * in this file, then this folder, first; with no known word, the symbol around the position.
     */
    suspend fun symbolsAt(file: String, line: Int, character: Int): List<FlowNode> {
        val word = wordAt(file, line, character)?.first ?: return listOfNotNull(enclosing(file, line))
        val named = nodes().filter { CodeIndex.nameOf(it) == word }
        named.firstOrNull { it.file == file && it.startLine == line }?.let { return listOf(it) }
        return named.sortedBy { if (it.file == file) 0 else if (it.file.substringBeforeLast('/', "") == file.substringBeforeLast('/', "")) 1 else 2 }
    }

    /** The types [id] extends or implements ([up]) or that extend or implement it, at any depth with [all]. */
    suspend fun related(id: String, up: Boolean, all: Boolean = false): List<FlowNode> {
        val byId = nodes().associateBy { it.id }
        val found = LinkedHashSet<String>()
        var frontier = listOf(id)
        while (frontier.isNotEmpty()) {
            frontier = frontier.flatMap { current ->
                edges().filter { it.type == "inherit" && (if (up) it.from else it.to) == current }.map { if (up) it.to else it.from }
            }.filter { it != id && found.add(it) }
            if (!all) break
        }
        return found.mapNotNull(byId::get)
    }

    /** The type that declares [member], in its file first. */
    suspend fun ownerOf(member: FlowNode): FlowNode? =
        member.owner?.let { owner -> nodes().filter { isType(it) && CodeIndex.nameOf(it) == owner }.minByOrNull { if (it.file == member.file) 0 else 1 } }

    /** The functions and methods of [type] (a Go type's may stand in other files). */
    suspend fun members(type: FlowNode): List<FlowNode> =
        nodes().filter { !isType(it) && it.owner == CodeIndex.nameOf(type) && (it.file == type.file || type.kind == "type") }

    /** Where [node]'s name stands on its first line. */
    suspend fun target(node: FlowNode, kind: String = node.kind): NavigationTargetResponse {
        val name = CodeIndex.nameOf(node)
        val column = wordIn(line(node.file, node.startLine), name) ?: 0
        return NavigationTargetResponse(node.file, node.startLine, column, node.startLine, column + name.length, false, kind, node.id)
    }

    /**
     * The first lines of [node] up to where its parameter list closes (a type's first line): what
     * it is called with, for hover, completion and signatures.
     */
    suspend fun declaration(node: FlowNode): String {
        val lines = lines(node.file)
        val taken = mutableListOf<String>()
        var depth = 0
        var opened = false
        for (text in lines.subList((node.startLine - 1).coerceIn(0, lines.size), node.endLine.coerceIn(0, lines.size)).take(6)) {
            taken += text.trim()
            text.forEach { if (it == '(') { depth++; opened = true } else if (it == ')') depth-- }
            if (isType(node) || (opened && depth <= 0)) break
        }
        return taken.joinToString(" ").substringBefore(" {").removeSuffix("{").removeSuffix(":").trim()
    }

    companion object {
        val WORD = Regex("[A-Za-z_$][A-Za-z0-9_$]*")

        fun isType(node: FlowNode) = node.kind == "class" || node.kind == "type"

        /** The column of [name] as a whole word in [text]. */
        fun wordIn(text: String, name: String): Int? = Regex("(?<![A-Za-z0-9_$])${Regex.escape(name)}(?![A-Za-z0-9_$])").find(text)?.range?.first
    }
}

/**
 * Editor navigation answered from the code index (not from language servers): definitions, types
 * and their hierarchy, usages, and the C family's header/source pairs and `#if 0` regions.
 */
class NavigationService(private val engine: CallChainFetcher) {

    suspend fun definition(request: NavigationRequest): List<NavigationTargetResponse> {
        val at = IndexLookup(engine)
        return at.symbolsAt(request.file, request.line, request.character).map { at.target(it) }
    }

    /** The types below the type at the position; for a method, the methods of the same name in them. */
    suspend fun implementation(request: NavigationRequest): List<NavigationTargetResponse> {
        val at = IndexLookup(engine)
        return at.symbolsAt(request.file, request.line, request.character).flatMap { node ->
            if (IndexLookup.isType(node)) {
                at.related(node.id, up = false, all = true)
            } else {
                val owner = at.ownerOf(node) ?: return@flatMap emptyList()
                at.related(owner.id, up = false, all = true).flatMap { at.members(it) }.filter { CodeIndex.nameOf(it) == CodeIndex.nameOf(node) }
            }
        }.distinct().map { at.target(it) }
    }

    /**
     * The type the position names; for a variable, the type written beside it on that line
     * (`x: Type`, `x = Type(…)`, `x = new Type(…)`, `Type x`), as far as the text tells.
     */
    suspend fun typeDefinition(request: NavigationRequest): List<NavigationTargetResponse> {
        val at = IndexLookup(engine)
        val types = at.symbolsAt(request.file, request.line, request.character).filter(IndexLookup::isType)
        if (types.isNotEmpty()) return types.map { at.target(it) }
        val word = at.wordAt(request.file, request.line, request.character)?.first ?: return emptyList()
        val text = at.line(request.file, request.line)
        val written = Regex("\\b${Regex.escape(word)}\\s*(?::\\s*|=\\s*(?:new\\s+)?)([A-Z]\\w*)").find(text)?.groupValues?.get(1)
            ?: Regex("\\b([A-Z]\\w*)(?:<[^>]*>)?\\s+${Regex.escape(word)}\\b").find(text)?.groupValues?.get(1)
            ?: return emptyList()
        return at.nodes().filter { IndexLookup.isType(it) && CodeIndex.nameOf(it) == written }.map { at.target(it) }
    }

    /** The types the type at the position extends or implements; for a method, the ones it overrides. */
    suspend fun superNavigation(request: NavigationRequest): List<NavigationTargetResponse> {
        val at = IndexLookup(engine)
        return at.symbolsAt(request.file, request.line, request.character).flatMap { node ->
            if (IndexLookup.isType(node)) {
                at.related(node.id, up = true)
            } else {
                val owner = at.ownerOf(node) ?: return@flatMap emptyList()
                at.related(owner.id, up = true, all = true).flatMap { at.members(it) }.filter { CodeIndex.nameOf(it) == CodeIndex.nameOf(node) }
            }
        }.distinct().map { at.target(it) }
    }

    /** The type at the position (or around it) with the types just above and below it. */
    suspend fun hierarchy(request: HierarchyRequest): HierarchyResponse {
        val at = IndexLookup(engine)
        val type = at.symbolsAt(request.file, request.line, request.character).firstOrNull(IndexLookup::isType)
            ?: at.enclosing(request.file, request.line, types = true)
            ?: return HierarchyResponse(null, emptyList(), emptyList())
        return HierarchyResponse(item(at, type), at.related(type.id, up = true).map { item(at, it) }, at.related(type.id, up = false).map { item(at, it) })
    }

    suspend fun expandHierarchy(request: HierarchyExpandRequest): List<HierarchyItem> {
        val at = IndexLookup(engine)
        return at.related(request.id, up = request.direction == "supertypes").map { item(at, it) }
    }

    private suspend fun item(at: IndexLookup, node: FlowNode) = HierarchyItem(node.id, CodeIndex.nameOf(node), node.kind, at.target(node))

    /** Where the symbol at the position is called, inherited from, or named in the text. */
    suspend fun usages(request: NavigationRequest): List<NavigationTargetResponse> = usagesOf(request, indexedOnly = false)

    /** Only the usages the index records as calls and inheritance, without plain text matches. */
    suspend fun usagesIndex(request: NavigationRequest): List<NavigationTargetResponse> = usagesOf(request, indexedOnly = true)

    private suspend fun usagesOf(request: NavigationRequest, indexedOnly: Boolean): List<NavigationTargetResponse> {
        val at = IndexLookup(engine)
        val node = at.symbolsAt(request.file, request.line, request.character).firstOrNull() ?: return emptyList()
        val name = CodeIndex.nameOf(node)
        val hits = engine.references(node.id)?.references.orEmpty().filter { !indexedOnly || it.from != null }
        return hits.map { hit ->
            val column = IndexLookup.wordIn(at.line(hit.file, hit.line), name) ?: 0
            NavigationTargetResponse(hit.file, hit.line, column, hit.line, column + name.length, false, hit.kind, hit.from ?: hit.file)
        }
    }

    suspend fun source(path: String): NavigationSourceResponse = NavigationSourceResponse(path, String(engine.readFile(path), Charsets.UTF_8))

    /** The header of a C/C++/Objective-C source or the source of a header: same name, this folder first. */
    suspend fun switchHeaderSource(request: HeaderSourceRequest): HeaderSourceResponse {
        val ext = request.file.substringAfterLast('.', "").lowercase()
        val wanted = when (ext) {
            in HEADERS -> SOURCES
            in SOURCES -> HEADERS
            else -> return HeaderSourceResponse(null)
        }
        val stem = request.file.substringAfterLast('/').substringBeforeLast('.')
        val folder = request.file.substringBeforeLast('/', "")
        return HeaderSourceResponse(
            engine.tree().files
                .filter { it.substringAfterLast('/').substringBeforeLast('.') == stem && it.substringAfterLast('.', "").lowercase() in wanted }
                .minByOrNull { if (it.substringBeforeLast('/', "") == folder) 0 else 1 },
        )
    }

    /**
     * The lines a preprocessor never compiles: `#if 0` (or `false`) up to its `#else`, `#elif` or
     * `#endif`. Other conditions depend on the build's definitions, which the index does not know.
     */
    suspend fun inactiveRegions(request: InactiveRegionsRequest): List<LineRange> {
        val regions = mutableListOf<LineRange>()
        // One entry per open conditional: the line its dead branch starts on, or null.
        val open = ArrayDeque<Int?>()
        IndexLookup(engine).lines(request.file).forEachIndexed { index, text ->
            val directive = text.trim().takeIf { it.startsWith("#") }?.drop(1)?.trim() ?: return@forEachIndexed
            when {
                directive.startsWith("if") -> open.addLast(if (DEAD_IF.matches(directive)) index + 1 else null)
                directive.startsWith("el") -> {
                    open.removeLastOrNull()?.let { regions += LineRange(it, index + 1) }
                    open.addLast(null)
                }
                directive.startsWith("endif") -> open.removeLastOrNull()?.let { regions += LineRange(it, index + 1) }
            }
        }
        return regions
    }

    private companion object {
        val HEADERS = setOf("h", "hh", "hpp", "hxx")
        val SOURCES = setOf("c", "cc", "cpp", "cxx", "m", "mm")
        val DEAD_IF = Regex("if\\s+(0|false)\\b.*")
    }
}

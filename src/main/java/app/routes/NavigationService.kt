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
import com.altatix.workspace.CodeIndex.Companion.nameOf

/** What one request reads of the index, each read once: the graph ("inherit" edges join a type to its supertypes) and file lines. */
internal class IndexLookup(private val engine: CallChainFetcher) {
    private val texts = HashMap<String, List<String>>()
    private var graph: Pair<List<FlowNode>, List<FlowEdge>>? = null

    private suspend fun load() = graph ?: engine.graph().let { it.nodes to it.edges }.also { graph = it }

    suspend fun nodes(): List<FlowNode> = load().first

    suspend fun edges(): List<FlowEdge> = load().second

    suspend fun lines(file: String): List<String> = texts.getOrPut(file) { String(engine.readFile(file), Charsets.UTF_8).lines() }

    suspend fun line(file: String, line: Int): String = lines(file).getOrNull(line - 1).orEmpty()

    /** The identifier under [character] (or just before it) on [line]. */
    suspend fun wordAt(file: String, line: Int, character: Int): String? =
        WORD.findAll(line(file, line)).firstOrNull { character in it.range.first..it.range.last + 1 }?.value

    /** The innermost symbol (with [types], type) whose lines hold [line]. */
    suspend fun enclosing(file: String, line: Int, types: Boolean = false): FlowNode? =
        nodes().filter { it.file == file && line in it.startLine..it.endLine && (!types || isType(it)) }.minByOrNull { it.endLine - it.startLine }

    /** The symbol declared at the position, else the word's definitions (this file's, this folder's first), else the symbol around it. */
    suspend fun symbolsAt(file: String, line: Int, character: Int): List<FlowNode> {
        val word = wordAt(file, line, character) ?: return listOfNotNull(enclosing(file, line))
        val named = nodes().filter { nameOf(it) == word }
        named.firstOrNull { it.file == file && it.startLine == line }?.let { return listOf(it) }
        return named.sortedBy { if (it.file == file) 0 else if (it.file.substringBeforeLast('/', "") == file.substringBeforeLast('/', "")) 1 else 2 }
    }

    /** The types [id] extends or implements ([up]), or those extending it; at any depth with [all]. */
    suspend fun related(id: String, up: Boolean, all: Boolean = false): List<FlowNode> {
        val found = LinkedHashSet<String>()
        var frontier = listOf(id)
        while (frontier.isNotEmpty()) {
            frontier = frontier.flatMap { current ->
                edges().filter { it.type == "inherit" && (if (up) it.from else it.to) == current }.map { if (up) it.to else it.from }
            }.filter { it != id && found.add(it) }
            if (!all) break
        }
        return nodes().filter { it.id in found }
    }

    /** A method's namesakes in the types above ([up]) or below its own, at any depth. */
    suspend fun namesakes(member: FlowNode, up: Boolean): List<FlowNode> {
        val owner = nodes().filter { isType(it) && nameOf(it) == member.owner }.minByOrNull { if (it.file == member.file) 0 else 1 } ?: return emptyList()
        return related(owner.id, up, all = true).flatMap { members(it) }.filter { nameOf(it) == nameOf(member) }
    }

    /** The functions and methods of [type] (a Go type's may stand in other files). */
    suspend fun members(type: FlowNode): List<FlowNode> =
        nodes().filter { !isType(it) && it.owner == nameOf(type) && (it.file == type.file || type.kind == "type") }

    /** Where [name] stands on [line]; by default [node]'s own name on its first line. */
    suspend fun target(node: FlowNode, kind: String = node.kind, file: String = node.file, line: Int = node.startLine, key: String = node.id): NavigationTargetResponse {
        val name = nameOf(node)
        val column = Regex("(?<![\\w$])${Regex.escape(name)}(?![\\w$])").find(line(file, line))?.range?.first ?: 0
        return NavigationTargetResponse(file, line, column, line, column + name.length, false, kind, key)
    }

    /** [node]'s first lines up to where its parameters close (a type's first line). */
    suspend fun declaration(node: FlowNode): String {
        val taken = StringBuilder()
        for (text in lines(node.file).drop(node.startLine - 1).take(minOf(6, node.endLine - node.startLine + 1))) {
            taken.append(text.trim()).append(' ')
            if (isType(node) || taken.count { it == '(' }.let { it > 0 && it == taken.count { c -> c == ')' } }) break
        }
        return taken.toString().substringBefore(" {").trim().removeSuffix("{").removeSuffix(":").trim()
    }

    companion object {
        val WORD = Regex("[A-Za-z_$][\\w$]*")

        fun isType(node: FlowNode) = node.kind == "class" || node.kind == "type"
    }
}

/** Editor navigation answered from the code index, not from language servers. */
class NavigationService(private val engine: CallChainFetcher) {

    suspend fun definition(request: NavigationRequest) = targets(request) { listOf(it) }

    /** The types below the one at the position; for a method, its namesakes in them. */
    suspend fun implementation(request: NavigationRequest) = targets(request) {
        if (IndexLookup.isType(it)) related(it.id, up = false, all = true) else namesakes(it, up = false)
    }

    // The index knows no variable's type: only a type's name leads to one.
    suspend fun typeDefinition(request: NavigationRequest) = targets(request) { listOf(it).filter(IndexLookup::isType) }

    /** What the type at the position extends or implements; for a method, what it overrides. */
    suspend fun superNavigation(request: NavigationRequest) = targets(request) {
        if (IndexLookup.isType(it)) related(it.id, up = true) else namesakes(it, up = true)
    }

    private suspend fun targets(request: NavigationRequest, each: suspend IndexLookup.(FlowNode) -> List<FlowNode>): List<NavigationTargetResponse> {
        val at = IndexLookup(engine)
        return at.symbolsAt(request.file, request.line, request.character).flatMap { at.each(it) }.distinct().map { at.target(it) }
    }

    /** The type at (or around) the position with the types just above and below it. */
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

    private suspend fun item(at: IndexLookup, node: FlowNode) = HierarchyItem(node.id, nameOf(node), node.kind, at.target(node))

    /** Where the symbol at the position is called, inherited from, or named in the text. */
    suspend fun usages(request: NavigationRequest) = usagesOf(request, indexedOnly = false)

    /** Only the calls and inheritance the index records, without text matches. */
    suspend fun usagesIndex(request: NavigationRequest) = usagesOf(request, indexedOnly = true)

    private suspend fun usagesOf(request: NavigationRequest, indexedOnly: Boolean): List<NavigationTargetResponse> {
        val at = IndexLookup(engine)
        val node = at.symbolsAt(request.file, request.line, request.character).firstOrNull() ?: return emptyList()
        return engine.references(node.id)?.references.orEmpty().filter { !indexedOnly || it.from != null }
            .map { at.target(node, it.kind, it.file, it.line, it.from ?: it.file) }
    }

    suspend fun source(path: String) = NavigationSourceResponse(path, String(engine.readFile(path), Charsets.UTF_8))

    /** The header of a C-family source, or a header's source: same name, this folder first. */
    suspend fun switchHeaderSource(request: HeaderSourceRequest): HeaderSourceResponse {
        fun ext(path: String) = path.substringAfterLast('.', "").lowercase()
        fun stem(path: String) = path.substringAfterLast('/').substringBeforeLast('.')
        val wanted = if (ext(request.file) in HEADERS) SOURCES else if (ext(request.file) in SOURCES) HEADERS else return HeaderSourceResponse(null)
        val folder = request.file.substringBeforeLast('/', "")
        return HeaderSourceResponse(
            engine.tree().files.filter { stem(it) == stem(request.file) && ext(it) in wanted }.minByOrNull { if (it.substringBeforeLast('/', "") == folder) 0 else 1 },
        )
    }

    /** `#if 0` (or `false`) blocks up to their `#else`, `#elif` or `#endif`; other conditions hang on build definitions the index lacks. */
    suspend fun inactiveRegions(request: InactiveRegionsRequest): List<LineRange> {
        val regions = mutableListOf<LineRange>()
        val open = ArrayDeque<Int?>()
        IndexLookup(engine).lines(request.file).forEachIndexed { index, text ->
            val directive = text.trim().takeIf { it.startsWith("#") }?.drop(1)?.trim() ?: return@forEachIndexed
            if (directive.startsWith("el") || directive.startsWith("endif")) open.removeLastOrNull()?.let { regions += LineRange(it, index + 1) }
            if (directive.startsWith("el")) open.addLast(null)
            if (directive.startsWith("if")) open.addLast(if (DEAD_IF.matches(directive)) index + 1 else null)
        }
        return regions
    }

    private companion object {
        val HEADERS = setOf("h", "hh", "hpp", "hxx")
        val SOURCES = setOf("c", "cc", "cpp", "cxx", "m", "mm")
        val DEAD_IF = Regex("if\\s+(0|false)\\b.*")
    }
}

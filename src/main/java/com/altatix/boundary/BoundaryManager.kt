package com.altatix.boundary

import app.routes.CallChainFetcher
import app.routes.HttpStatusException
import com.altatix.reachability.EntryKind

/** A call or HTTP request at a line that leaves its module or language (kind), [direction] "out" or "in". */
data class BoundaryCrossing(
    val kind: String, val direction: String, val key: String, val file: String, val line: Int,
    val symbolId: String?, val confidence: Double, val code: String,
)

enum class EndKind(val id: String) { HTTP_CALL("http-call"), ROUTE("route") }

/** A request for the HTTP path [key], or the route declaring it. */
data class BoundaryEnd(val kind: EndKind, val key: String, val line: Int, val endLine: Int, val code: String)

/** An [end] whose other side is not in the folder. */
data class BoundaryGap(val end: BoundaryEnd, val reason: String)

data class BoundaryPlace(val crossings: List<BoundaryCrossing>, val gaps: List<BoundaryGap>)

/**
 * The boundaries at a line: the index's calls on it (on a declaration, into it) between folders or
 * languages, and the HTTP paths it requests or declares, matched by their text with the routes or
 * requests elsewhere in the folder.
 */
class BoundaryManager(private val workspace: CallChainFetcher) {

    suspend fun placeAt(path: String, line: Int): BoundaryPlace {
        val text = workspace.codeSpanRange(path, line, line)?.code
            ?: throw HttpStatusException(404, "There is no line $line in $path.")
        val graph = workspace.graph()
        val byId = graph.nodes.associateBy { it.id }
        val crossings = mutableListOf<BoundaryCrossing>()
        for (edge in graph.edges.filter { it.type == "call" }) {
            val from = byId[edge.from] ?: continue
            val to = byId[edge.to] ?: continue
            val kind = crossing(from.file, to.file) ?: continue
            val key = "${moduleOf(from.file)} -> ${moduleOf(to.file)}"
            if (from.file == path && edge.line == line) crossings += BoundaryCrossing(kind, "out", key, to.file, to.startLine, to.id, edge.confidence, lineOf(to.file, to.startLine))
            if (to.file == path && to.startLine == line) crossings += BoundaryCrossing(kind, "in", key, from.file, edge.line, from.id, edge.confidence, lineOf(from.file, edge.line))
        }
        val gaps = mutableListOf<BoundaryGap>()
        val declares = EntryKind.routeMark in text
        for (url in urlLiteral.findAll(text).map { it.groupValues[1] }.distinct()) {
            // A route's other ends are the lines that name its path without declaring a route; a request's, the routes.
            val ends = workspace.traceOccurrences(url, path).filter { hit ->
                (hit.file != path || hit.line != line) && (EntryKind.routeMark in hit.text) != declares &&
                    urlLiteral.findAll(hit.text).any { it.groupValues[1] == url }
            }
            for (hit in ends) {
                val around = graph.nodes.filter { it.file == hit.file && hit.line in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
                crossings += BoundaryCrossing("http", if (declares) "in" else "out", url, hit.file, hit.line, around?.id, 1.0, hit.text)
            }
            if (ends.isEmpty()) {
                val end = BoundaryEnd(if (declares) EndKind.ROUTE else EndKind.HTTP_CALL, url, line, line, text.trim())
                gaps += BoundaryGap(end, if (declares) "Nothing in the folder requests $url." else "No route in the folder answers $url.")
            }
        }
        return BoundaryPlace(crossings, gaps)
    }

    private suspend fun lineOf(file: String, line: Int) = workspace.codeSpanRange(file, line, line)?.code?.trim().orEmpty()

    companion object {
        // A quoted absolute URL path such as "/api/orders/{id}".
        private val urlLiteral = Regex("""["'`](/[\w\-./{}:]*[A-Za-z][\w\-./{}:]*)["'`]""")

        /** The folder a file is in: the module, as the code map draws it. */
        fun moduleOf(file: String) = file.substringBeforeLast('/', ".")

        /** "language" when a call between the two files changes language, "module" when it changes folder, else null. */
        fun crossing(from: String, to: String): String? = when {
            from.substringAfterLast('.') != to.substringAfterLast('.') -> "language"
            moduleOf(from) != moduleOf(to) -> "module"
            else -> null
        }
    }
}

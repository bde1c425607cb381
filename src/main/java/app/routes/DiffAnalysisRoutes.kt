/*
 * Serves a POST endpoint that takes a diff request, runs the injected analyzer with a two-second
 * limit and returns its result as JSON. The analyzer receives directCallers as its way to find
 * callers of a path. directCallers asks the optional fetcher for incoming edges and turns each
 * distinct source node into a caller impact. A missing fetcher or a failed lookup yields fewer or
 * no callers rather than an error.
 */
package app.routes

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.diff.model.DiffAnalysis
import com.altatix.diff.model.DiffAnalyzeRequest
import com.altatix.diff.model.DiffCallerImpact
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ktor routes for diff-aware analysis — maps code edits to affected
 * callers.
 */
class DiffAnalysisRoutes(
    private val analyzer: DiffAnalyzer = DefaultDiffAnalyzer(),
    private val fetcher: CallChainFetcher? = null
) {

    fun registerRoutes(route: Route) {
        route.post("/api/diff/analyze") {
            val req = call.receive(DiffAnalyzeRequest::class.java)
            // A blank path is rejected with status 400 before any analysis starts.
            if (req.path.isBlank()) throw HttpStatusException(400, "path is required")

            // Falls back to an empty analysis when the analyzer takes longer than two seconds
            val analysis = withTimeoutOrNull(2_000) {
                withContext(Dispatchers.Default) {
                    analyzer.analyze(
                        path = req.path,
                        base = req.base,
                        head = req.head,
                        edits = req.edits,
                        callerFetcher = ::directCallers
                    )
                }
            } ?: DiffAnalysis(req.path, emptyList(), emptyList())

            call.respondJson(analysis)
        }
    }

    private fun directCallers(path: String): List<DiffCallerImpact> {
        val fetcherRef = fetcher ?: return emptyList()
        val graph = runCatching { fetcherRef.findEdges(path, outgoing = false) }.getOrNull() ?: return emptyList()

        // Sources are deduplicated before the cap of 24, so at most 24 node lookups run. Nodes
        // whose lookup throws or returns null are dropped.
        return graph.asSequence()
            .filter { edge -> edge.type == "call" && isOutgoingCall(path, edge) }
            .map(::edgeSource)
            .distinct()
            .take(24)
            .mapNotNull { id -> lookupNode(fetcherRef, id) }
            .map(::toCallerImpact)
            .toList()
    }

    /**
     * Keeps only "call" edges whose source differs from path, so a path that calls itself is not
     * listed as its own caller.
     */
    private fun isOutgoingCall(path: String, edge: FlowEdge): Boolean =
        edge.type == "call" && edge.from != path

    private fun edgeSource(edge: FlowEdge): String = edge.from

    private fun lookupNode(fetcher: CallChainFetcher, id: String): FlowNode? {
        return runCatching { fetcher.findNode(id) }.getOrNull()
    }

    private fun toCallerImpact(node: FlowNode): DiffCallerImpact {
        return DiffCallerImpact(
            nodeId = node.id,
            label = node.label,
            owner = if (node.owner.isNullOrBlank()) node.label else "${node.owner}.${node.label}",
            file = node.file,
            line = node.startLine,
            blastRadius = 1
        )
    }
}

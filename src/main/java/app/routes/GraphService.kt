package app.routes

import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.GraphSummary
import com.altatix.client.response.Subgraph

/** Slices of the engine's call graph for the graph screens. */
class GraphService(private val engine: CallChainFetcher) {
    suspend fun summary(): GraphSummary = summarize(engine.graph())

    /** How many functions each file defines. */
    suspend fun functionCounts(): Map<String, Int> =
        engine.graph().nodes.filter(::callable).groupingBy { it.file }.eachCount().toSortedMap()

    /**
     * Functions in [file], or under the folder [prefix], whose name holds [query] (any case), by
     * file and line, [limit] at most.
     */
    suspend fun functions(file: String?, prefix: String, query: String, limit: Int): List<FlowNode> =
        engine.graph().nodes.asSequence()
            .filter(::callable)
            .filter { file == null || it.file == file }
            .filter { prefix.isEmpty() || it.file.startsWith("$prefix/") }
            .filter { query.isBlank() || it.label.contains(query, ignoreCase = true) }
            .sortedWith(compareBy({ it.file }, { it.startLine }))
            .take(limit.coerceAtLeast(0))
            .toList()

    suspend fun nodes(ids: List<String>): List<FlowNode> {
        val byId = engine.graph().nodes.associateBy { it.id }
        return ids.mapNotNull(byId::get)
    }

    /** [id] with what it calls and what calls it, one hop; null when it is not in the graph. */
    suspend fun around(id: String): Subgraph? = neighbourhood(id, Int.MAX_VALUE, hops = 1)

    /** Breadth-first both ways from [id] until [limit] nodes; null when it is not in the graph. */
    suspend fun neighbourhood(id: String, limit: Int, hops: Int = Int.MAX_VALUE): Subgraph? {
        val graph = engine.graph()
        val byId = graph.nodes.associateBy { it.id }
        val focus = byId[id] ?: return null
        val reached = linkedMapOf(focus.id to focus)
        var frontier = listOf(focus.id)
        var hop = 0
        while (frontier.isNotEmpty() && hop < hops && reached.size < limit) {
            hop++
            frontier = frontier.flatMap { current ->
                graph.edges.filter { it.from == current || it.to == current }.map { if (it.from == current) it.to else it.from }
            }.filter { next -> next !in reached && byId[next] != null }.distinct().take(limit - reached.size)
            frontier.forEach { reached[it] = byId.getValue(it) }
        }
        return Subgraph(focus.id, reached.values.toList(), graph.edges.filter { it.from in reached && it.to in reached })
    }

    companion object {
        fun summarize(graph: GraphResponse): GraphSummary = GraphSummary(
            graph.root,
            graph.files,
            graph.nodes.count(::callable),
            graph.nodes.count { !callable(it) },
            graph.edges.size,
        )

        private fun callable(node: FlowNode): Boolean = node.kind == "function" || node.kind == "method"
    }
}

package app.routes

import com.altatix.client.response.FlowEdge
import com.altatix.reachability.EntryKind
import com.altatix.reachability.Reach
import com.altatix.reachability.ReachSymbol
import com.altatix.reachability.ReachVerdict

/** The verdicts of one index snapshot, by file and by id. */
class ReachIndex(private val all: List<ReachVerdict>) {
    private val byPath = all.groupBy { it.symbol.path }
    private val byId = all.associateBy { it.symbol.id }

    fun verdicts(): List<ReachVerdict> = all

    fun verdicts(path: String): List<ReachVerdict> = byPath[path].orEmpty()

    fun paths(): Set<String> = byPath.keys

    fun verdict(id: String): ReachVerdict? = byId[id]
}

/**
 * Judges every function and method of the index: reached when a chain of certain calls leads to it
 * from an entry point ([EntryKind]), maybe when the chain needs a call whose target is a guess,
 * not reached otherwise. Kept per index snapshot.
 */
class ReachService(private val workspace: CallChainFetcher) {
    @Volatile private var cached: Pair<String, ReachIndex>? = null

    /** Null before a folder is open. */
    suspend fun loadIndex(): ReachIndex? {
        workspace.root() ?: return null
        val graph = workspace.graph()
        val snapshot = workspace.indexStatus().snapshot
        cached?.takeIf { it.first == snapshot && snapshot.isNotEmpty() }?.let { return it.second }
        val callables = graph.nodes.filter { it.label.endsWith("()") }
        val entries = callables.mapNotNull { node ->
            val head = workspace.codeSpanRange(node.file, maxOf(1, node.startLine - 3), node.startLine)?.code.orEmpty()
            EntryKind.of(node, head)?.let { node.id to it.second }
        }.toMap()
        val calls = graph.edges.filter { it.type == "call" }.groupBy { it.from }
        val sure = walk(entries.keys, calls) { it.confidence >= 1.0 }
        val likely = walk(entries.keys, calls) { true }
        val symbols = graph.nodes.associate { it.id to ReachSymbol.of(it) }
        val called = graph.edges.filter { it.type == "call" }.mapTo(HashSet()) { it.to }
        val verdicts = callables.map { node ->
            val symbol = symbols.getValue(node.id)
            val chain = sure[node.id] ?: likely[node.id]
            when {
                node.id in entries -> ReachVerdict(symbol, Reach.REACHED, "an entry point: ${entries.getValue(node.id)}", symbol, emptyList())
                chain == null -> ReachVerdict(
                    symbol, Reach.NOT_REACHED,
                    if (node.id in called) "only called from code that no entry point reaches" else "nothing calls it and it is no entry point",
                    null, emptyList(),
                )
                else -> ReachVerdict(
                    symbol, if (node.id in sure) Reach.REACHED else Reach.MAYBE,
                    if (node.id in sure) "called from ${symbols.getValue(chain.first()).qualified}" else "reached only through a call whose target is a guess",
                    symbols.getValue(chain.first()), chain.dropLast(1),
                )
            }
        }
        return ReachIndex(verdicts).also { cached = snapshot to it }
    }

    /** Breadth-first from [start] along the calls [follow] accepts: each node with the ids from its entry to it. */
    private fun walk(start: Set<String>, calls: Map<String, List<FlowEdge>>, follow: (FlowEdge) -> Boolean): Map<String, List<String>> {
        val chains = start.associateWithTo(HashMap()) { listOf(it) }
        val queue = ArrayDeque(start)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            for (edge in calls[id].orEmpty()) if (follow(edge) && edge.to !in chains) {
                chains[edge.to] = chains.getValue(id) + edge.to
                queue += edge.to
            }
        }
        return chains
    }
}
